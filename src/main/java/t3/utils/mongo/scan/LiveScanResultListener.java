/*
 * Ends a live scan when its retriever reports back. A normal finish is passed to the live listener
 * as not cancelled, while a cancellation and an error are both passed on as cancelled. In all
 * three cases the owning scanner is marked complete first, and the retrieval result and any error
 * are not used.
 */
package t3.utils.mongo.scan;

import t3.utils.RetrievalResult;
import t3.utils.mongo.retriever.DocumentRetrieverListener;
import t3.utils.schema.LiveSchemaScanListener;

class LiveScanResultListener implements DocumentRetrieverListener
{
    final LiveSchemaScanListener liveCallback;
    final MongoSchemaScanner owner;

    LiveScanResultListener(MongoSchemaScanner owner, final LiveSchemaScanListener liveCallback) {
        this.owner = owner;
        this.liveCallback = liveCallback;
    }

    @Override
    public void onFinished(RetrievalResult result)
    {
        finishLiveScan(result, false);
    }

    @Override
    public void onCancelled(RetrievalResult result)
    {
        finishLiveScan(result, true);
    }

    @Override
    public void onError(RetrievalResult result, Throwable ex, boolean confirmed)
    {
        finishLiveScan(result, true);
    }

    /**
     * cancelled is true on cancel or error and false on a normal finish.
     */
    private void finishLiveScan(RetrievalResult result, boolean cancelled)
    {
        // Set before notifying the listener, so a listener that checks the scanner sees it
        // complete.
        owner.scanComplete = true;
        liveCallback.scanFinished(cancelled);
    }
}
