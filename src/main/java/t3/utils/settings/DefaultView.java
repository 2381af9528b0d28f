package t3.utils.settings;

/**
 * The view a results tab opens in.
 */
public enum DefaultView {
    /**
     * Settings store name(), not the label. fromString matches labels only.
     */
    TREE("Tree View"),
    TABLE("Table View"),
    JSON("JSON View");

    private final String label;

    DefaultView(String label) {
        this.label = label;
    }

    @Override
    public String toString() {
        // This label is what fromString compares against, so changing it changes which text maps
        // to each view.
        return this.label;
    }

    /**
     * The view with the given label; TREE for an unknown one.
     */
    public static DefaultView fromString(String label) {
        for (DefaultView view : values()) {
            if (view.label.equals(label)) {
                return view;
            }
        }
        return TREE;
    }
}
