package t3.utils.document;

/**
 * A document built by the program, e.g. from a database object or as a user's custom data.
 */
public class CustomDocument extends Document {

    public CustomDocument() {
        // Unnamed, and uses the default _id key.
        super("");
    }

    /**
     * True while the document has no fields.
     */
    public boolean isBlank() {
        return getFields().isEmpty();
    }
}
