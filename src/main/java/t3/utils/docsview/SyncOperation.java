package t3.utils.docsview;

/**
 * Stands for an operation a DocumentsController runs, so that it can be told apart and cancelled.
 */
public class SyncOperation {
    /**
     * volatile, so a cancel from another thread is seen by the running operation.
     */
    private volatile boolean cancelled;

    public void cancel() {
        cancelled = true;
    }

    public boolean isCancelled() {
        return cancelled;
    }
}
