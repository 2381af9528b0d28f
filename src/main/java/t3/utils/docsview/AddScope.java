package t3.utils.docsview;

/**
 * Which documents a new field is added to.
 */
public enum AddScope {
    /**
     * The field goes into the document being edited only.
     */
    CURRENT_DOCUMENT
}
