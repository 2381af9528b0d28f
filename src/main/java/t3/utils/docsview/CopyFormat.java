package t3.utils.docsview;

/**
 * The text form fields are copied to the clipboard in.
 */
public enum CopyFormat {
    /**
     * A document as JSON, a field as a JSON document holding it.
     */
    JSON
}
