package t3.utils;

/**
 * A line about a result that is not part of its documents, e.g. how it was produced.
 */
public class Metadata {
    private final String description;

    /**
     * The description is kept as given, null included.
     */
    public Metadata(String description) {
        this.description = description;
    }

    public String getDescription() {
        return description;
    }
}
