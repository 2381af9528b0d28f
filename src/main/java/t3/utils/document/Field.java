package t3.utils.document;

/**
 * A named value of a document, with its type.
 */
public class Field implements DocumentNode {
    private String name;
    private final FieldType type;
    private Object value;

    public Field(String name, FieldType type, Object value) {
        this.name = name;
        this.type = type;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public FieldType getType() {
        return type;
    }

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }
}
