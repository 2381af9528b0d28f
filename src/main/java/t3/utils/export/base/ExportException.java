package t3.utils.export.base;

/**
 * An export could not read or write a document. Unchecked, so exporters throw it from any step.
 */
public class ExportException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    private final boolean silent;

    public ExportException(String message, Throwable cause, boolean silent) {
        super(message, cause);
        this.silent = silent;
    }

    /**
     * The silent flag decides whether the listener shows a message of its own.
     */
    public void notifyListener(ExportStatusListener listener, ExportStats stats) {
        listener.onError(stats, this, silent);
    }
}
