package t3.utils.export.base;

import t3.utils.document.Document;

/**
 * Told how an export ends. An export that meets an error may still end in onCompleted.
 */
public interface ExportStatusListener {

    /**
     * @param silent true when the error needs no message of its own
     */
    void onError(ExportStats stats, Throwable error, boolean silent);

    /**
     * Called instead of onCompleted when a stop was asked for before the last document.
     */
    void onCancelled(ExportStats stats);

    /**
     * Called once, after the output has been closed, when nothing failed.
     */
    void onCompleted(ExportStats stats);

    /**
     * A document the job left out, e.g. one whose _id the target holds already; it is counted as
     * processed all the same.
     */
    default void skipped(Document doc) {
    }
}
