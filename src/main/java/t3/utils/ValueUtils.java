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
            // Long is tried first so that "12" stays exact; whole numbers past Long's range fall
            // through to Double.
            return Long.valueOf(text.trim());
        }
        catch (NumberFormatException e) {
            // not a whole number
        }
        try {
            // Double also accepts "NaN", "Infinity" and forms such as "1e3" or "5d".
            return Double.valueOf(text.trim());
        }
        catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * The number the text stands for: an Integer when it is whole and fits one, a Long when it is
     * whole and larger, a Double otherwise; null when it is null or no number.
     */
    public static Object parseNumber(String text) {
        Number number = toNumber(text);
        // A Long fits an int when narrowing keeps its value: 5 becomes an Integer 5, but
        // 3000000000 stays a Long.
        if (number instanceof Long && number.longValue() == number.intValue()) {
            return number.intValue();
        }
        return number;
    }

    /**
     * The text without leading and trailing white space, or null for null.
     */
    public static String trim(String text) {
        return text == null ? null : text.trim();
    }

    /**
     * The lines as one text, each after the first on a line of its own.
     */
    public static String joinLines(java.util.List<String> lines) {
        // An empty list gives an empty text, and no line break is added after the last line.
        return String.join("\n", lines);
    }

    /**
     * The word as it goes with the count: "Document" for 1, "Documents" otherwise.
     */
    public static String pluralize(String word, int count) {
        // A count of 0 or below takes the plural form as well.
        return count == 1 ? word : word + "s";
    }

    /**
     * The text with backslashes, line breaks, tabs and backquotes escaped by a backslash, so it
     * stays on one line inside quotes.
     */
    public static String escape(String text) {
        // Backslashes are escaped first; escaped later, they would double the backslashes the
        // other replacements add.
        return text.replace("\\", "\\\\").replace("\n", "\\n").replace("\r", "\\r").replace("\t", "\\t").replace("`", "\\`");
    }
}
