/*
 * Holds the list of documents a view shows, which starts empty, and looks documents up by id.
 */
package t3.utils.document;

import java.util.Objects;

import t3.utils.mongo.DocumentHelper;

/**
 * The documents a view shows.
 */
public class DocumentModel {
    private DocumentList documents = DocumentList.create("empty");

    public DocumentList getDocuments() {
        return documents;
    }

    public void setDocuments(DocumentList documents) {
        this.documents = documents;
    }

    /**
     * The first document with the id, or null.
     */
    public Document findById(Object id, DocumentHelper helper) {
        // Both ids go through toIdKey, so equals can compare them; the scan returns the first
        // match in display order.
        Object key = DocumentHelper.toIdKey(id);
        for (Document document : documents) {
            if (Objects.equals(key, DocumentHelper.toIdKey(document.getId(helper)))) {
                return document;
            }
        }
        return null;
    }
}
