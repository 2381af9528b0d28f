package t3.utils.mongo.retriever;

import t3.utils.RetrievalResult;

/**
 * Told how a document retrieval ended; each gets the documents read until then.
 */
public interface DocumentRetrieverListener
{
    /**
     * All three are called on the thread running the retriever.
     */
    void onFinished(RetrievalResult result);

    void onCancelled(RetrievalResult result);

    /**
     * confirmed is true when the user has already been told of the error.
     */
    void onError(RetrievalResult result, Throwable ex, boolean confirmed);
}
