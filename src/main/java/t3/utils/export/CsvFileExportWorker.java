/*
 * Exports documents to a CSV text file on a worker thread, writing every document of the given
 * collection first and then, if a cursor is supplied, each document streamed from it. run drives
 * the pass: it resets the statistics, opens the output through the TextFileExporter base, converts
 * cursor results with DocumentConverter, and reports errors, cancellation or completion to the
 * listener held by the base. After both loops run sets finished and calls dispose, which closes
 * the cursor before the base disposes. If opening fails it calls abort instead.
 */
package t3.utils.export;

import com.mongodb.Cursor;

import java.util.Collection;

import org.pmw.tinylog.Logger;

import t3.utils.data.DocumentConverter;
import t3.utils.export.base.ExportStatusListener;
import t3.utils.export.base.ExportException;
import t3.utils.document.CustomDocument;
import t3.utils.settings.export.ExportFormatOptions;

public class CsvFileExportWorker extends TextFileExporter {
    /**
     * Iterated on every run even when a cursor is also given, so it must be non-null.
     */
    protected Collection documents;
    protected final Cursor cursor;

    public CsvFileExportWorker(
        Collection documents,
        Cursor cursor,
        String targetPath,
        ExportFormatOptions format,
        ExportStatusListener statusListener
    ) {
        super(null, null, false, format, targetPath, statusListener);
        this.documents = documents;
        this.cursor = cursor;
    }

    @Override
    public void run() {
        this.started = true;
        this.finished = false;
        boolean isInterrupted = false;
        this.stats.resetStats();
        if (this.cursor == null) {
            this.totalCount = this.documents.size();
        } else {
            // total is unknown while streaming from the cursor
            this.totalCount = -2;
        }
        // On open failure, finished is set and abort is called in place of dispose, so this method
        // does not close the cursor on that path.
        if (!openOutput(this.getOutputFile())) {
            this.finished = true;
            abort();
            return;
        }
        for (CustomDocument doc : (Collection<CustomDocument>) this.documents) {
            // Checked before each document, so an interrupt or finished being set stops the export
            // between documents.
            if (Thread.currentThread().isInterrupted() || this.finished) {
                isInterrupted = true;
                break;
            }
            try {
                // An ExportException reports itself to the listener, and setting finished stops
                // this loop and skips the cursor loop.
                exportDocument(doc, null);
            } catch (ExportException e) {
                e.notifyListener(this.listener, this.stats);
                this.finished = true;
                break;
            }
            // Counts advance only after a successful write: if the third of five documents fails,
            // exportedCount ends at 2.
            this.exportedCount++;
            this.stats.increment();
        }
        // Streaming starts only if the collection pass ran to its end without interruption or
        // error and a cursor exists.
        if (!(isInterrupted || this.finished || this.cursor == null)) {
            // Failures in this block do not set isInterrupted, so once reported they still end in
            // completed() below unless dispose fails.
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
                ex.notifyListener(this.listener, this.stats);
            } catch (Throwable th2) {
                Logger.warn(th2);
                this.listener.onError(this.stats, th2, false);
            }
        }
        this.finished = true;
        try {
            // If dispose throws, the exception reports itself and neither onCancelled nor
            // completed is called.
            dispose();
        } catch (ExportException e2) {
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
