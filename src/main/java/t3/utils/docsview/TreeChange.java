package t3.utils.docsview;

/**
 * How the fields below a field changed.
 */
public enum TreeChange {
    /**
     * The only kind of change, so a switch over it has a single case.
     */
    FIELD_REMOVED
}
