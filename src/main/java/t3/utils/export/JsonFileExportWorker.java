/*
 * Writes documents as JSON to a file on a worker thread: the given collection first, then each
 * result of an optional cursor converted by DocumentConverter. All work happens inside the branch
 * where openFile succeeds. Otherwise the worker is marked finished and abort is called. The
 * FileExporter base receives the target path, JsonOptions and encoding profile. After both loops
 * run sets finished and calls dispose, which closes the cursor before the base disposes. Success
 * is reported by calling onCompleted on the listener directly with the stats.
 */
package t3.utils.export;

import com.mongodb.Cursor;

import java.util.Collection;

import org.pmw.tinylog.Logger;

import t3.utils.data.DocumentConverter;
import t3.utils.export.base.ExportStatusListener;
import t3.utils.export.base.ExportException;
import t3.utils.document.CustomDocument;
import t3.utils.options.JsonOptions;
import t3.utils.options.output.EncodingProfile;

public class JsonFileExportWorker extends FileExporter {
    /**
     * Iterated on every run even when a cursor is supplied, so it must be non-null.
     */
    protected final Collection documents;
    protected final Cursor cursor;

    public JsonFileExportWorker(
        Collection documents,
        Cursor cursor,
        String targetPath,
        JsonOptions jsonOptions,
        EncodingProfile encodingProfile,
        ExportStatusListener statusListener
    ) {
        super(null, null, targetPath, jsonOptions, false, encodingProfile, statusListener);
        this.documents = documents;
        this.cursor = cursor;
    }

    @Override
    public void run() {
        this.started = true;
        this.finished = false;
        boolean isInterrupted = false;
        // totalCount is set only after the file opens; on failure the closing else branch aborts
        // without closing the cursor here.
        if (openFile()) {
            if (this.cursor == null) {
                this.totalCount = this.documents.size();
            } else {
                // total is unknown while streaming from the cursor
                this.totalCount = -2;
            }
            for (CustomDocument doc : (Collection<CustomDocument>) this.documents) {
                // Checked before each document, so an interrupt or finished being set stops
                // writing between documents.
                if (Thread.currentThread().isInterrupted() || this.finished) {
                    isInterrupted = true;
                    break;
                }
                try {
                    // An ExportException reports itself, and setting finished ends this loop and
                    // skips the cursor loop.
                    exportDocument(doc, null);
                } catch (ExportException e) {
                    e.notifyListener(this.listener, this.stats);
                    this.finished = true;
                    break;
                }
                // Counters move only after a successful write: a failure at the fourth of ten
                // documents leaves exportedCount at 3.
                this.exportedCount++;
                this.stats.increment();
            }
            // Streaming starts only if the collection pass ended normally and a cursor exists.
            if (!(isInterrupted || this.finished || this.cursor == null)) {
                try {
                    while (this.cursor.hasNext()) {
                        if (Thread.currentThread().isInterrupted() || this.finished) {
                            isInterrupted = true;
                            break;
                        }
                        CustomDocument doc = DocumentConverter.toDocument(this.cursor.next(), "");
                        exportDocument(doc, null);
                        this.exportedCount++;
                        this.stats.increment();
                    }
                } catch (ExportException ex) {
                    // Reported failures leave isInterrupted false, so the run still ends with
                    // onCompleted unless dispose throws.
                    ex.notifyListener(this.listener, this.stats);
                } catch (Throwable th2) {
                    // Unexpected throwables are logged at debug level only, then passed to onError
                    // with false.
                    Logger.debug(th2);
                    this.listener.onError(this.stats, th2, false);
                    this.finished = true;
                }
            }
            // Set before dispose so the worker reads as finished even if dispose throws.
            this.finished = true;
            try {
                // A dispose failure is reported by the exception and ends run with no cancel or
                // completion call.
                dispose();
            } catch (ExportException e2) {
                e2.notifyListener(this.listener, this.stats);
                return;
            }
            // Only a stop seen by the loop checks counts as cancellation; export errors still
            // reach onCompleted.
            if (isInterrupted) {
                this.listener.onCancelled(this.stats);
            } else {
                this.listener.onCompleted(this.stats);
            }
        } else {
            this.finished = true;
            abort();
        }
    }

    @Override
    protected void dispose() {
        // The cursor is closed before the base dispose, so it is released even if the base throws.
        closeCursor();
        super.dispose();
    }

    /**
     * An exception from close is logged and swallowed so that it does not prevent the base
     * dispose.
     */
    private void closeCursor() {
        if (this.cursor != null) {
            try {
                Logger.debug("Closing export cursor");
                this.cursor.close();
            } catch (Exception e) {
                Logger.warn(e);
            }
        }
    }
}
