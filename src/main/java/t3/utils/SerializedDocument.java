package t3.utils;

/**
 * A document written out as JSON text.
 */
public class SerializedDocument {
    private final String json;

    /**
     * The text is kept as given; nothing here checks that it is JSON.
     */
    public SerializedDocument(String json) {
        this.json = json;
    }

    public String getJson() {
        return json;
    }
}
