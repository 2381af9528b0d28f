/*
 * Copies documents as JSON to the clipboard on a worker thread: every document of the given
 * collection first, then each result of an optional cursor converted by DocumentConverter.
 * JsonOptions, the encoding profile and the SWT shell go to the ClipboardExporter base, and run
 * opens no output of its own. run counts each exported document, reports failures through the
 * listener, sets finished, then calls dispose, which closes the cursor before disposing the base.
 * Only after that does run report cancellation or call completed.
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
import t3.utils.options.JsonOptions;
import t3.utils.options.output.EncodingProfile;

public class JsonClipboardExportWorker extends ClipboardExporter {
    /**
     * Iterated on every run even when a cursor is given, so it must be non-null.
     */
    protected Collection documents;
    protected final Cursor cursor;

    public JsonClipboardExportWorker(
        Collection documents,
        Cursor cursor,
        JsonOptions jsonOptions,
        EncodingProfile encodingProfile,
        Shell shell,
        ExportStatusListener statusListener
    ) {
        super(null, null, false, jsonOptions, encodingProfile, shell, statusListener);
        this.cursor = cursor;
        this.documents = documents;
    }

    @Override
    public void run() {
        this.started = true;
        this.finished = false;
        boolean isInterrupted = false;
        // Only the document counter is zeroed here; this method does not reset the stats object.
        this.exportedCount = 0;
        if (this.cursor == null) {
            this.totalCount = this.documents.size();
        } else {
            // total is unknown while streaming from the cursor
            this.totalCount = -2;
        }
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
            // Counts rise only after a document is exported, so they match what reached the
            // output.
            this.exportedCount++;
            this.stats.increment();
        }
        // Streaming runs only if the collection pass finished cleanly and a cursor exists.
        if (!(isInterrupted || this.finished || this.cursor == null)) {
            try {
                while (this.cursor.hasNext()) {
                    if (Thread.currentThread().isInterrupted() || this.finished) {
                        isInterrupted = true;
                        break;
                    }
                    CustomDocument doc = DocumentConverter.toDocument(this.cursor.next(), "");
                    // Here an ExportException is caught per document: it is reported and the loop
                    // stops, but finished stays false until set below and isInterrupted stays
                    // false.
                    try {
                        exportDocument(doc, null);
                    } catch (ExportException e2) {
                        e2.notifyListener(this.listener, this.stats);
                        break;
                    }
                    this.exportedCount++;
                    this.stats.increment();
                }
            } catch (Throwable th3) {
                // Any other throwable, including one from the cursor or the conversion, is logged
                // and passed to onError with false; run still goes on to dispose and completed().
                Logger.warn(th3);
                this.listener.onError(this.stats, th3, false);
            }
        }
        // Set before dispose so the worker reads as finished even if dispose throws.
        this.finished = true;
        try {
            // If dispose throws, only the exception's own report reaches the listener and the
            // method returns.
            dispose();
        } catch (ExportException e3) {
            e3.notifyListener(this.listener, this.stats);
            return;
        }
        // Only a stop seen by the loop checks counts as cancellation; errors still end in
        // completed().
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
