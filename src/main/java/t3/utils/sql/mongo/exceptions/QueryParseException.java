package t3.utils.sql.mongo.exceptions;

/**
 * An SQL script or statement that cannot be turned into a query.
 */
public class QueryParseException extends Exception {

    /**
     * Checked, so callers must handle a script that cannot be turned into a query.
     */
    public QueryParseException(String message) {
        super(message);
    }

    public QueryParseException(String message, Throwable cause) {
        super(message, cause);
    }
}
