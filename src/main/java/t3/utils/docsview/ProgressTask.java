package t3.utils.docsview;

/**
 * A background job that tells how far it got and can be stopped.
 */
public interface ProgressTask extends BackgroundTask {

    /**
     * Asks the job to stop after the document at hand.
     */
    void cancel();

    /**
     * The number of documents the job will handle, or -2 when it is not known.
     */
    long getTotal();

    /**
     * Documents handled so far; compare it with getTotal only when that is not -2.
     */
    long getProcessed();
}
