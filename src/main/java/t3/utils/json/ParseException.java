package t3.utils.json;

/**
 * Text that could not be read as JSON.
 */
public class ParseException extends Exception {
    private static final long serialVersionUID = 1L;

    /**
     * The cause keeps the library's original error.
     */
    public ParseException(String message, Throwable cause) {
        super(message, cause);
    }
}
