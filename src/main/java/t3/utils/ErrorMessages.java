package t3.utils;

/**
 * Texts telling the user what went wrong.
 */
public final class ErrorMessages {
    private ErrorMessages() {
    }

    /**
     * The prefix, then the message of the error, or its type when it has none.
     */
    public static String format(String prefix, Throwable error) {
        String message = error.getMessage();
        // The prefix is joined as it is, so it must carry its own separator, e.g. "Error: ".
        return prefix + (message != null ? message : error.getClass().getSimpleName());
    }
}
