package t3.utils;

/**
 * Conversions of plain values.
 */
public final class ValueUtils {
    private ValueUtils() {
    }

    /**
     * The value's text, or null for null.
     */
    public static String asString(Object value) {
        return value == null ? null : value.toString();
    }

    /**
     * The number the text stands for, a Long when it is whole and a Double otherwise; null when it
     * is null or no number.
     */
    public static Number toNumber(String text) {
        if (text == null) {
            return null;
        }
        try {
            return Long.valueOf(text.trim());
        }
        catch (NumberFormatException e) {
            // not a whole number
        }
        try {
            return Double.valueOf(text.trim());
        }
        catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * The text with backslashes, line breaks, tabs and backquotes escaped by a backslash, so it
     * stays on one line inside quotes.
     */
    public static String escape(String text) {
        return text.replace("\\", "\\\\").replace("\n", "\\n").replace("\r", "\\r").replace("\t", "\\t").replace("`", "\\`");
    }
}
