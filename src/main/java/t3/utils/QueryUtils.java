package t3.utils;

/**
 * Helpers for the parts of a query typed by the user.
 */
public final class QueryUtils {
    private QueryUtils() {
    }

    /**
     * True for a missing, blank or empty document such as "{}", which selects nothing.
     */
    public static boolean isEmpty(String json) {
        // All white space is removed first, so "{ }" or braces split across lines also count as
        // empty.
        return json == null || json.replaceAll("\\s", "").isEmpty() || json.replaceAll("\\s", "").equals("{}");
    }
}
