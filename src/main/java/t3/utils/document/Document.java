package t3.utils.document;

import java.util.HashMap;
import java.util.Map;

/**
 * A document: the top of a tree of fields.
 */
public class Document extends ContainerField {
    /**
     * What is known about the document besides its fields, e.g. the colour it is shown in, by type.
     */
    private final Map<Class<?>, Object> attributes = new HashMap<>();

    public Document(String name) {
        super(name, FieldType.OBJECT);
    }

    public void insertField(int index, Field field) {
        getFields().add(index, field);
    }

    /**
     * The top-level field of that name, or null.
     */
    public Field getField(String name) {
        return getFields().stream().filter(field -> field.getName().equals(name)).findFirst().orElse(null);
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
        return getFieldValue("_id");
    }

    public <T> void putAttribute(Class<T> type, T value) {
        attributes.put(type, value);
    }

    public <T> T getAttribute(Class<T> type) {
        return type.cast(attributes.get(type));
    }
}
