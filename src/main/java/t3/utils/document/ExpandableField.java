package t3.utils.document;

/**
 * A field that can be expanded in a tree to show the fields it holds.
 */
public class ExpandableField extends Field {

    /**
     * Adds nothing to Field; only the class marks the field as expandable.
     */
    public ExpandableField(String name, FieldType type, Object value) {
        super(name, type, value);
    }
}
