/*
 * Keeps child fields in an ordered list and sets this container as each added child's parent,
 * which Field.getPath and getDocument walk upward.
 */
package t3.utils.document;

import java.util.ArrayList;
import java.util.List;

/**
 * A field holding other fields: an embedded document, an array or a document itself.
 */
public class ContainerField extends ExpandableField {
    private final List<Field> fields = new ArrayList<>();

    public ContainerField(String name, FieldType type) {
        super(name, type, null);
    }

    public List<Field> getFields() {
        return fields;
    }

    @Override
    public Field getField(String name) {
        // Linear scan: with duplicate names the earliest one wins, and null when none matches.
        return fields.stream().filter(field -> field.getName().equals(name)).findFirst().orElse(null);
    }

    public void addField(Field field) {
        field.setParent(this);
        fields.add(field);
        field.setParent(this);
    }

    public void removeField(Field field) {
        fields.remove(field);
    }
}
