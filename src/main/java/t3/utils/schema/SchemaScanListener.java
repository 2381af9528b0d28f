package t3.utils.schema;

import t3.utils.document.CustomDocument;

/**
 * Gets the schema when a one-shot scan ends.
 */
public interface SchemaScanListener
{
    /**
     * cancelled is true when the scan was cancelled or failed; the schema then covers the
     * documents read until then.
     */
    void schemaScanDone(CustomDocument schema, boolean cancelled);
}
