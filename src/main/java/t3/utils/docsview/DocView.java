package t3.utils.docsview;

/**
 * A view of documents that is part of a larger one, such as one side of a comparison.
 */
public interface DocView {
}
