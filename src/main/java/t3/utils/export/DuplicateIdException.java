/*
 * Reports an _id that already exists in the target during an ABORT-mode import, and names that _id
 * in its message.
 */
package t3.utils.export;

public class DuplicateIdException extends ImportException {

    final CollectionImporter importer;

    protected DuplicateIdException(CollectionImporter importer, Object id, Throwable cause) {
        super(importer, String.format("_id %s already exists", id), cause);
        this.importer = importer;
    }

}
