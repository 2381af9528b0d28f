package t3.utils.document;

/**
 * An array; its elements are fields named by their index.
 */
public class ArrayField extends ContainerField {

    public ArrayField(String name) {
        super(name, FieldType.ARRAY);
    }
}
