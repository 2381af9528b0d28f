package t3.utils.document;

import java.util.ArrayList;

/**
 * Documents in display order, e.g. one page of results.
 */
public class DocumentList extends ArrayList<Document> {
    private static final long serialVersionUID = 1L;
}
