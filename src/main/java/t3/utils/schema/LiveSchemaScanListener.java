package t3.utils.schema;

import t3.utils.document.CustomDocument;

/**
 * Follows a live scan, which publishes the schema after every document merged into it.
 */
public interface LiveSchemaScanListener
{
    /**
     * The scan merges into the schema and publishes it while holding this lock; whoever reads the
     * schema holds it too.
     */
    Object getLock();

    /**
     * Called under the lock with the scan's own schema buffer, which changes as the scan goes on.
     */
    void updateSchema(CustomDocument schema);

    /**
     * Checked before each document is read; true ends the scan.
     */
    boolean isStopRequested();

    void setScanning(boolean scanning);

    /**
     * Whether the scan reads the database; when false, only the start documents are merged.
     */
    boolean isLiveMode();

    void scanFinished(boolean cancelled);
}
