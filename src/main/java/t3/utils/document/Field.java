package t3.utils.document;

import t3.utils.compare.Location;
import t3.utils.mongo.DocumentHelper;

/**
 * A named value of a document, with its type. When two documents are compared, a field knows its
 * counterpart on the other side and how it stands against it.
 */
public class Field implements DocumentNode {
    /**
     * Mutable, so a field's path changes when it is renamed after being attached.
     */
    private String name;
    private final FieldType type;
    private Object value;
    /**
     * Set only within this package; null for a document at the top or a field not yet attached.
     */
    private Field parent;
    private Field counterpart;
    private DiffState diffState;

    public Field(String name, FieldType type, Object value) {
        this.name = name;
        this.type = type;
        this.value = value;
    }

    public Field(String name, FieldType type) {
        this(name, type, null);
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * A plain value has no fields.
     */
    @Override
    public Field getField(String name) {
        return null;
    }

    public FieldType getType() {
        return type;
    }

    /**
     * Same as getType here; both return the type given to the constructor.
     */
    public FieldType getDeclaredType() {
        return type;
    }

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }

    public Field getParent() {
        return parent;
    }

    void setParent(Field parent) {
        this.parent = parent;
    }

    /**
     * The document the field belongs to; a document is its own.
     */
    public Document getDocument() {
        // Walks parent links up to the first Document; returns null if the chain ends without
        // reaching one.
        Field field = this;
        while (field != null && !(field instanceof Document)) {
            field = field.getParent();
        }
        return (Document) field;
    }

    /**
     * The names from the document down to the field, joined by dots; array elements follow their
     * array without one, as in "tags[0]". A document's path is empty.
     */
    public String getPath() {
        // A document, even one with a parent, has an empty path, so paths never reach above the
        // nearest document.
        if (parent == null || this instanceof Document) {
            return "";
        }
        String parentPath = parent.getPath();
        // No dot under the document or before an element, so an element's own name must carry its
        // brackets: "address" then "city" gives "address.city", array "tags" then "[0]" gives
        // "tags[0]".
        if (parentPath.isEmpty() || isArrayElement()) {
            return parentPath + name;
        }
        return parentPath + "." + name;
    }

    public boolean isArrayElement() {
        return parent instanceof ArrayField;
    }

    public Field getCounterpart() {
        return counterpart;
    }

    public void setCounterpart(Field counterpart) {
        this.counterpart = counterpart;
    }

    public DiffState getDiffState() {
        return diffState;
    }

    /**
     * Whether the field only stands in, in a comparison, for a field of the other side.
     */
    public boolean isPlaceholder() {
        return DiffState.ONE_SIDE_OTHER_SIDE_ONLY.contains(diffState);
    }

    public void setDiffState(DiffState diffState) {
        this.diffState = diffState;
    }

    /**
     * For a placeholder, the field on the other side that holds the content; else the field itself.
     */
    public Field resolveField() {
        // A placeholder without a counterpart resolves to itself.
        if (DiffState.ONE_SIDE_OTHER_SIDE_ONLY.contains(diffState) && counterpart != null) {
            return counterpart;
        }
        return this;
    }

    /**
     * The side of the comparison the field's document stands on, or null outside a comparison.
     */
    public Location getLocation() {
        Document document = getDocument();
        // Read straight from the owning document.
        return document == null ? null : document.location;
    }

    public Object getDocumentId(DocumentHelper helper) {
        Document document = getDocument();
        return document == null ? null : document.getId(helper);
    }

    /**
     * The id of the field's document as a key that can be compared with equals.
     */
    public Object getDocumentIdKey() {
        // The id is looked up with a null helper.
        return DocumentHelper.toIdKey(getDocumentId(null));
    }

    public String getTypeName() {
        return type.getDisplayName();
    }
}
