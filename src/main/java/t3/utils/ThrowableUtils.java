package t3.utils;

/**
 * Text for errors shown to a person.
 */
public final class ThrowableUtils {
    private ThrowableUtils() {
    }

    /**
     * The throwable's message, or its class name when it has none; null for null.
     */
    public static String describe(Throwable throwable) {
        if (throwable == null) {
            return null;
        }
        String message = throwable.getMessage();
        // Unlike ErrorMessages.format, an empty message also falls back to the class name, e.g.
        // "NullPointerException".
        return message == null || message.isEmpty() ? throwable.getClass().getSimpleName() : message;
    }
}
