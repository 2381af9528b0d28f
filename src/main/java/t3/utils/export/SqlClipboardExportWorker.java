/*
 * Copies documents as SQL to the clipboard on a worker thread: every document of the given
 * collection first, then each result of an optional cursor converted by DocumentConverter. The
 * SqlExportSpec and SWT shell go to the ClipboardSqlExporter base. run resets the statistics and
 * calls openFile, then exports through both loops. It sets finished and calls dispose, which
 * closes the cursor and then disposes the base. Only after that does run report cancellation or
 * call completed.
 */
package t3.utils.export;

import com.mongodb.Cursor;

import java.util.Collection;

import org.eclipse.swt.widgets.Shell;
import org.pmw.tinylog.Logger;

import t3.utils.data.DocumentConverter;
import t3.utils.export.base.ExportStatusListener;
import t3.utils.export.base.ExportException;
import t3.utils.document.CustomDocument;
import t3.utils.options.output.SqlExportSpec;

public class SqlClipboardExportWorker extends ClipboardSqlExporter {
    protected Collection documents;
    /**
     * Not final, because closeCursor clears it to null; a later dispose then skips the close.
     */
    protected Cursor cursor;

    public SqlClipboardExportWorker(
        Collection documents,
        Cursor cursor,
        SqlExportSpec exportSpec,
        Shell shell,
        ExportStatusListener statusListener
    ) {
        super(null, null, false, exportSpec, shell, statusListener);
        this.cursor = cursor;
        this.documents = documents;
    }

    @Override
    public void run() {
        this.started = true;
        this.finished = false;
        boolean isInterrupted = false;
        this.stats.resetStats();
        // size() is read even when a cursor is given, so documents must be non-null; the cursor
        // branch then replaces the count.
        this.totalCount = this.documents.size();
        if (this.cursor != null) {
            // total is unknown while streaming from the cursor
            this.totalCount = -2;
        }
        openFile();
        for (CustomDocument doc : (Collection<CustomDocument>) this.documents) {
            // Checked before each document, so an interrupt or finished being set stops the copy
            // between documents.
            if (Thread.currentThread().isInterrupted() || this.finished) {
                isInterrupted = true;
                break;
            }
            try {
                // An ExportException reports itself, and setting finished ends this loop and skips
                // the cursor loop.
                exportDocument(doc, null);
            } catch (ExportException e) {
                e.notifyListener(this.listener, this.stats);
                this.finished = true;
                break;
            }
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
                // completed() unless dispose throws.
                ex.notifyListener(this.listener, this.stats);
            } catch (Throwable th2) {
                Logger.warn(th2);
                this.listener.onError(this.stats, th2, false);
            }
        }
        // Set before dispose so the worker reads as finished even if dispose throws.
        this.finished = true;
        try {
            dispose();
        } catch (ExportException e2) {
            // A dispose failure is reported by the exception and ends run with no cancel or
            // completion call.
            e2.notifyListener(this.listener, this.stats);
            return;
        }
        if (isInterrupted) {
            this.listener.onCancelled(this.stats);
        } else {
            completed();
        }
    }

    @Override
    protected void dispose() {
        // The cursor is closed before the base dispose, so it is released even if the base throws.
        closeCursor();
        super.dispose();
    }

    /**
     * Catches any Throwable from close and always clears the field, so the cursor is closed at
     * most once per instance.
     */
    private void closeCursor() {
        if (this.cursor != null) {
            try {
                Logger.debug("Closing export cursor");
                this.cursor.close();
            } catch (Throwable th) {
                Logger.warn(th);
            } finally {
                this.cursor = null;
            }
        }
    }
}
