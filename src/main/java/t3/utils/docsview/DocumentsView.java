package t3.utils.docsview;

/**
 * A control showing documents, on which the document actions can act.
 */
public interface DocumentsView {
}
