package t3.utils.registry;

/**
 * A filter kept under a name in the settings.
 */
public class SavedFilter {
    /**
     * Becomes part of the settings key "savedFilter." + name, so a second filter with the same
     * name replaces the first.
     */
    private final String name;
    private final String filter;

    public SavedFilter(String name, String filter) {
        this.name = name;
        this.filter = filter;
    }

    public String getName() {
        return name;
    }

    public String getFilter() {
        return filter;
    }
}
