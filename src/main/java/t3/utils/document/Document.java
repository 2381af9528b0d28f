package t3.utils.document;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import t3.utils.compare.Location;
import t3.utils.mongo.DocumentHelper;

/**
 * A document: the top of a tree of fields. Its id is the value of the field named by the id key.
 */
public class Document extends ContainerField {
    private final String idKey;
    Location location;
    /**
     * What is known about the document besides its fields, e.g. the colour it is shown in, by type.
     */
    private final Map<Class<?>, Object> attributes = new HashMap<>();

    public Document(String name) {
        // Uses "_id" as the id key.
        this(name, "_id");
    }

    public Document(String name, String idKey) {
        super(name, FieldType.OBJECT);
        this.idKey = idKey;
    }

    /**
     * The id of the document. A placeholder standing for a document of the other side, which has
     * no fields of its own, has the id of that document.
     */
    public Object getId(DocumentHelper helper) {
        // A document without fields whose counterpart is a Document is a placeholder. Its id is
        // read from the counterpart's own fields, never from a further counterpart.
        if (getFields().isEmpty() && getCounterpart() instanceof Document) {
            return ((Document) getCounterpart()).getOwnId();
        }
        return getOwnId();
    }

    private Object getOwnId() {
        for (Field field : getFields()) {
            // The first field named by the id key wins; null when there is none.
            if (Objects.equals(idKey, field.getName())) {
                return field.getValue();
            }
        }
        return null;
    }

    public void setLocation(Location location) {
        this.location = location;
    }

    public void insertField(int index, Field field) {
        // Unlike addField and setIdField, this does not set the field's parent.
        getFields().add(index, field);
    }

    /**
     * The value of the top-level field of that name, or null.
     */
    public Object getFieldValue(String name) {
        Field field = getField(name);
        return field == null ? null : field.getValue();
    }

    /**
     * The value of the "_id" field, or null for a document without one.
     */
    public Object getId() {
        // Always reads "_id", whatever the id key, and ignores a placeholder's counterpart, unlike
        // getId(helper).
        return getFieldValue("_id");
    }

    public <T> void putAttribute(Class<T> type, T value) {
        attributes.put(type, value);
    }

    public <T> T getAttribute(Class<T> type) {
        // Null when nothing is stored for the type. putAttribute keys each value by its own class,
        // so the cast matches.
        return type.cast(attributes.get(type));
    }

    /**
     * Puts the field first as the document's _id, in place of the one it had.
     */
    public void setIdField(Field idField) {
        // Removes every existing _id field, even repeated ones, before inserting at index 0.
        getFields().removeIf(field -> field.getName().equals("_id"));
        getFields().add(0, idField);
        idField.setParent(this);
    }

    public boolean hasField(String name) {
        return getField(name) != null;
    }

    /**
     * The top-level field of that name, or null.
     */
    public Field getField(String name) {
        return getFields().stream().filter(field -> field.getName().equals(name)).findFirst().orElse(null);
    }

    /**
     * The field at the dotted path (see Field.getPath), or null when the document has none there.
     */
    public Field getFieldAtPath(String path) {
        return findAtPath(this, path);
    }

    /**
     * Descends only into containers whose path plus a dot prefixes the target. E.g. for "ab.c" the
     * field "a" is skipped, since the test is "a." rather than "a".
     */
    private static Field findAtPath(ContainerField container, String path) {
        for (Field field : container.getFields()) {
            if (field.getPath().equals(path)) {
                return field;
            }
            if (field instanceof ContainerField && path.startsWith(field.getPath() + ".")) {
                Field found = findAtPath((ContainerField) field, path);
                // A miss inside one container falls through to its later siblings.
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
