package t3.utils.document;

import java.util.ArrayList;
import java.util.List;

/**
 * Documents in display order, e.g. one page of results.
 */
public class DocumentList extends ArrayList<Document> {
    private static final long serialVersionUID = 1L;

    /**
     * The list itself, for callers that hold it as a set of documents.
     */
    public List<Document> getDocuments() {
        // Returns this list rather than a copy, so changes made through it change the list.
        return this;
    }

    /**
     * An empty list; the name tells what it is for.
     */
    public static DocumentList create(String name) {
        // The name is not kept, and every call returns a new empty list.
        return new DocumentList();
    }
}
