package t3.utils.document;

/**
 * A node of a document tree: a document, a field or an array element.
 */
public interface DocumentNode {

    void setName(String name);

    /**
     * The node's field of that name, or null when it has none.
     */
    Field getField(String name);
}
