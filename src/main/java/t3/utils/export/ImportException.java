package t3.utils.export;

public class ImportException extends RuntimeException {

    final CollectionImporter importer;

    protected ImportException(CollectionImporter importer, String message, Throwable cause) {
        // The cause message is appended, e.g. "Cancelled: interrupted"; cause must be non-null.
        super(String.format("%s: %s", message, cause.getMessage()), cause);
        this.importer = importer;
    }

}
