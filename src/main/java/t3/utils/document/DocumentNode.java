package t3.utils.document;

/**
 * A node of a document tree: a document, a field or an array element.
 */
public interface DocumentNode {
}
