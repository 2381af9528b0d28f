package t3.utils.documents;

/**
 * Which documents of a view a change touched.
 */
public enum DocumentScope {
    /**
     * The only scope: the change touched the selected documents.
     */
    SELECTED_DOCUMENTS
}
