package t3.utils.document;

/**
 * A document: the top of a tree of fields.
 */
public class Document extends ContainerField {

    public Document(String name) {
        super(name, FieldType.OBJECT);
    }
}
