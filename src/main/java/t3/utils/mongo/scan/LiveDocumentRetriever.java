/*
 * Runs a live schema scan on the retriever thread, merging each document read into one shared
 * schema buffer and pushing that buffer to the live listener under the listener's lock. Before
 * reading, run merges any preset documents into the buffer. If the buffer then holds anything, the
 * next maxRetries stop checks ignore the listener's stop request. With no retries granted and the
 * listener not in live mode, the scan is reported finished at once and nothing is read. A
 * throwable escaping the run is logged and reported as a cancelled finish, and the scanning flag
 * is cleared afterwards.
 */
package t3.utils.mongo.scan;

import com.mongodb.DBObject;

import java.util.Collection;

import org.pmw.tinylog.Logger;

import t3.utils.connman.Connection;
import t3.utils.document.CustomDocument;
import t3.utils.data.DocumentConverter;
import t3.utils.mongo.retriever.DocumentRetriever;
import t3.utils.mongo.retriever.DocumentRetrieverListener;
import t3.utils.query.BaseQuery;
import t3.utils.schema.LiveSchemaScanListener;
import t3.utils.schema.SchemaScanner;

class LiveDocumentRetriever extends DocumentRetriever
{
    /**
     * Number of upcoming shouldStop checks that ignore the listener's stop request. run sets it to
     * maxRetries once the buffer is not blank, and each such check lowers it by one.
     */
    int pendingRetries = 0;
    final LiveSchemaScanListener liveCallback;
    final CustomDocument documentBuffer;

    final boolean sampleMode;
    final Collection presetDocuments;
    final int maxRetries;
    final MongoSchemaScanner owner;

    LiveDocumentRetriever(MongoSchemaScanner owner,
            Connection connection, BaseQuery query, boolean tailCursor, DocumentRetrieverListener listener,
            LiveSchemaScanListener liveCallback, CustomDocument documentBuffer,
            boolean sampleMode, Collection presetDocuments, int maxRetries)
    {
        super(connection, query, tailCursor, listener);
        this.owner = owner;
        this.liveCallback = liveCallback;
        this.documentBuffer = documentBuffer;
        this.sampleMode = sampleMode;
        this.presetDocuments = presetDocuments;
        this.maxRetries = maxRetries;
    }

    @Override
    protected void onDocument(final CustomDocument document, final DBObject rawDocument)
    {
        CustomDocument toAddToSchema = document;
        // A document that arrives unconverted is converted from the raw object here. If that also
        // yields null, nothing is merged, but the listener is still handed the unchanged buffer.
        if (toAddToSchema == null) {
            toAddToSchema = DocumentConverter.toDocument(rawDocument, "");
        }

        // Holding the listener's lock keeps the merge and the listener's update from interleaving
        // with other code that uses the same lock on this buffer.
        synchronized (liveCallback.getLock())
        {
            if (toAddToSchema != null) {
                SchemaScanner.mergeIntoSchema(documentBuffer, toAddToSchema, sampleMode);
            }
            liveCallback.updateSchema(documentBuffer);
        }

        // The base class receives the converted document rather than the possibly null original.
        super.onDocument(toAddToSchema, rawDocument);
    }

    @Override
    protected boolean shouldStop() throws InterruptedException
    {
        // With maxRetries 3 and a non-blank buffer, the first three checks count down 2, 1, 0 and
        // consult only the base condition. The fourth check also honours isStopRequested.
        if (pendingRetries > 0)
        {
            pendingRetries--;
            return super.shouldStop();
        }
        return super.shouldStop() || liveCallback.isStopRequested();
    }

    @Override
    public void run()
    {
        liveCallback.setScanning(true);

        try
        {
            if (presetDocuments != null && presetDocuments.size() > 0)
            {
                synchronized (liveCallback.getLock()) {
                    // The raw collection is cast without a check, so any element that is not a
                    // CustomDocument makes the loop throw ClassCastException.
                    for (CustomDocument document : (Collection<CustomDocument>) presetDocuments) {
                        SchemaScanner.mergeIntoSchema(documentBuffer, document, sampleMode);
                    }
                    liveCallback.updateSchema(documentBuffer);
                }
            }

            if (!documentBuffer.isBlank()) {
                pendingRetries = maxRetries;
            }

            // With nothing to retry and no live mode there is nothing to wait for, so the base
            // run, and with it any reading, is skipped.
            if (pendingRetries <= 0 && !liveCallback.isLiveMode()) {
                // scanComplete is set before scanFinished is called, so code reacting to the
                // callback already sees the scan as complete.
                owner.scanComplete = true;
                liveCallback.scanFinished(false);
            } else {
                super.run();
            }
        }
        catch (Throwable t)
        {
            Logger.error(t, "Problem with DocumentRetriever");
            owner.scanComplete = true;
            liveCallback.scanFinished(true);
        }

        liveCallback.setScanning(false);
    }
}
