package t3.utils;

import t3.utils.document.DocumentList;

/**
 * What a document retrieval read, however it ended.
 */
public class RetrievalResult {
    /**
     * Created with the result and never replaced, so every caller adds to this same list.
     */
    private final DocumentList documentSet = new DocumentList();

    public DocumentList getDocumentSet() {
        return documentSet;
    }
}
