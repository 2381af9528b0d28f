package t3.utils.document;

/**
 * A document: the top of a tree of fields.
 */
public class Document extends ContainerField {

    public Document(String name) {
        super(name, FieldType.OBJECT);
    }

    /**
     * Puts the field first as the document's _id, in place of the one it had.
     */
    public void setIdField(Field idField) {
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

    private static Field findAtPath(ContainerField container, String path) {
        for (Field field : container.getFields()) {
            if (field.getPath().equals(path)) {
                return field;
            }
            if (field instanceof ContainerField && path.startsWith(field.getPath() + ".")) {
                Field found = findAtPath((ContainerField) field, path);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
