package t3.utils.mongo.retriever;

import com.mongodb.DBObject;
import com.mongodb.MongoInterruptedException;

import org.pmw.tinylog.Logger;

import t3.utils.RetrievalResult;
import t3.utils.connman.Connection;
import t3.utils.data.DocumentConverter;
import t3.utils.document.CustomDocument;
import t3.utils.query.BaseQuery;

/**
 * Reads the documents of a query on the thread that runs it, collects them in a retrieval result
 * and tells the listener how the retrieval ended: finished, cancelled or failed.
 */
public class DocumentRetriever implements Runnable
{
    /**
     * The pause between polls of an exhausted tailable cursor. It also bounds how long a cancel
     * waits to take effect.
     */
    static final long TAIL_WAIT_MILLIS = 500;

    protected final BaseQuery query;
    protected final boolean tailCursor;
    protected final DocumentRetrieverListener listener;
    protected final RetrievalResult result = new RetrievalResult();
    /**
     * volatile because cancel() may come from another thread than the one running run().
     */
    private volatile boolean cancelled = false;
    /**
     * Read only at the end of run(); while it is true, the query is left open.
     */
    private boolean keepOpen = true;

    public DocumentRetriever(Connection connection, BaseQuery query, boolean tailCursor, DocumentRetrieverListener listener)
    {
        this.query = query;
        this.tailCursor = tailCursor;
        this.listener = listener;
        // The connection is handed to the query here, before run() starts reading.
        query.assignConnection(connection);
    }

    @Override
    public void run()
    {
        try
        {
            // shouldStop is checked before each read, so a cancel takes effect between documents.
            while (!shouldStop())
            {
                if (query.hasNext()) {
                    DBObject rawDocument = query.next();
                    // The document is converted with an empty name, and the raw form is passed on
                    // for subclasses.
                    onDocument(DocumentConverter.toDocument(rawDocument, ""), rawDocument);
                } else if (tailCursor) {
                    // A tailable cursor gets more documents later: they are waited for until a stop.
                    Thread.sleep(TAIL_WAIT_MILLIS);
                } else {
                    break;
                }
            }
        }
        catch (InterruptedException | MongoInterruptedException e)
        {
            // An interrupt, whether the thread's own or the driver's, ends the run as a cancel.
            cancelled = true;
        }
        catch (Throwable t)
        {
            // After cancel() a failing read counts as the cancel.
            if (!cancelled) {
                Logger.error(t, "Problem retrieving documents");
                closeQuery();
                // The query is closed before the listener hears of the error. confirmed is false
                // because nobody has been told yet.
                listener.onError(result, t, false);
                // Returning here means an error is never also reported as finished or cancelled.
                return;
            }
        }
        closeQuery();
        // Each run makes exactly one listener call: cancelled, finished, or the error above.
        if (cancelled) {
            listener.onCancelled(result);
        } else {
            listener.onFinished(result);
        }
    }

    private void closeQuery()
    {
        if (!keepOpen) {
            query.close();
        }
    }

    /**
     * Called for each document read, with the converted and the raw form.
     */
    protected void onDocument(CustomDocument document, DBObject rawDocument)
    {
        // Subclasses can override this to handle documents as they arrive; skipping super leaves
        // them out of the result.
        result.getDocumentSet().add(document);
    }

    /**
     * Checked before each document is read. An interrupted thread stops as if cancelled.
     */
    protected boolean shouldStop() throws InterruptedException
    {
        // interrupted() clears the flag, so the exception carries the interrupt instead.
        if (Thread.interrupted()) {
            throw new InterruptedException();
        }
        return cancelled;
    }

    /**
     * The retrieval stops before the next document and reports itself cancelled.
     */
    public void cancel()
    {
        cancelled = true;
    }

    /**
     * Whether the query's cursor stays open when the retrieval ends; it does unless set otherwise.
     */
    public void setKeepOpen(boolean keepOpen)
    {
        this.keepOpen = keepOpen;
    }
}
