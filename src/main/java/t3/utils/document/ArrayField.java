/*
 * An array field whose elements are the inherited child list in order; first and last give null on
 * an empty array.
 */
package t3.utils.document;

/**
 * An array; its elements are fields named by their index.
 */
public class ArrayField extends ContainerField {

    public ArrayField(String name) {
        super(name, FieldType.ARRAY);
    }

    public int getSize() {
        return getFields().size();
    }

    public Field getElement(int index) {
        // Throws IndexOutOfBoundsException for an index outside 0 to size-1.
        return getFields().get(index);
    }

    public Field getFirst() {
        return getFields().isEmpty() ? null : getFields().get(0);
    }

    public Field getLast() {
        return getFields().isEmpty() ? null : getFields().get(getFields().size() - 1);
    }
}
