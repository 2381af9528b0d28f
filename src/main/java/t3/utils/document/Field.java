package t3.utils.document;

/**
 * A named value of a document, with its type.
 */
public class Field implements DocumentNode {
    private String name;
    private final FieldType type;
    private final Object value;
    private ContainerField parent;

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

    void setParent(ContainerField parent) {
        this.parent = parent;
    }

    /**
     * The dotted path from the document down to this field, e.g. "address.city".
     */
    public String getPath() {
        if (parent == null || parent instanceof Document) {
            return name;
        }
        return parent.getPath() + "." + name;
    }

    public String getTypeName() {
        return type.getDisplayName();
    }
}
