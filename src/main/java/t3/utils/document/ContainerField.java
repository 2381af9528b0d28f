package t3.utils.document;

import java.util.ArrayList;
import java.util.List;

/**
 * A field holding other fields: an embedded document, an array or a document itself.
 */
public class ContainerField extends Field {
    private final List<Field> fields = new ArrayList<>();

    public ContainerField(String name, FieldType type) {
        super(name, type, null);
    }

    public List<Field> getFields() {
        return fields;
    }

    public void addField(Field field) {
        fields.add(field);
        field.setParent(this);
    }
}
