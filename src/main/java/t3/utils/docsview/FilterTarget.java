package t3.utils.docsview;

/**
 * What a filter matches in a document: field names, values, or values compared as text.
 */
public enum FilterTarget {
    /**
     * Matches on field names only, not on values.
     */
    FIELD,
    VALUE,
    /**
     * Matches values by their text form, not by their typed value.
     */
    VALUE_AS_TEXT
}
