/*
 * Regular expressions for reading lines of tool output such as document counts, progress bars,
 * sizes, error codes and failure messages. They are built by concatenating the source text of
 * smaller patterns and wrapping pieces in named groups, and two helpers turn a size figure and
 * unit into a byte count.
 */
package t3.utils.export;

import java.util.regex.Pattern;

public class OutputPatterns {
    public static final Pattern NUMBER = Pattern.compile("[0-9]+");
    /**
     * Concatenating a Pattern uses its source text, so this becomes [0-9]+([.][0-9]+)? and matches
     * 12 or 12.5.
     */
    public static final Pattern decimalNumber = Pattern.compile(NUMBER + "([.][0-9]+)?");
    public static final Pattern datetimeGroup = Pattern.compile("(?<datetime>.*?)");
    /**
     * Reluctant, and excludes slash, dot, space, double quote and $, so within namespacePattern
     * the db group ends at the first dot.
     */
    public static final Pattern dbNamePattern = withGroup(Pattern.compile("[^/\\. \"$]+?"), "db");
    public static final Pattern collectionNamePattern = withGroup(Pattern.compile("[^$]+?"), "collection");
    public static final Pattern namespacePattern = Pattern.compile(dbNamePattern + "[.]" + collectionNamePattern);

    /**
     * Matches 42 documents or 1 document, with 42 or 1 captured in numOfDocs.
     */
    public static final Pattern documentCountPattern = Pattern.compile(withGroup(NUMBER, "numOfDocs") + "\\s+documents?");
    /**
     * Matches a bracketed bar of hashes followed by dots, such as [###...].
     */
    public static final Pattern progressBarPattern = withGroup(Pattern.compile("\\[#*[.]*\\]"), "progressBar");
    public static final Pattern sizeUnitPattern = Pattern.compile("[KMGT]?[B]");
    public static final Pattern errorCodePattern = withGroup(Pattern.compile("E[0-9]+"), "errorCode");

    /**
     * Wraps the pattern's source in a named group; being static, it can serve the field
     * initializers declared above it.
     */
    public static final Pattern withGroup(Pattern pattern, String groupName) {
        return Pattern.compile("(?<" + groupName + ">" + pattern + ")");
    }

    /**
     * For "ts Failed: boom", datetime is ts, message is Failed: boom and error is boom; trailing
     * spaces are trimmed by the final \s*.
     */
    public static final Pattern failedMessagePattern = Pattern.compile(
        "^\\s*" + datetimeGroup + "\\s*(?<message>Failed:\\s*(?<error>.*?))\\s*$"
    );
    public static final Pattern tryHelpMessagePattern = Pattern.compile(
        "^\\s*" + datetimeGroup + "\\s*(?<message>try\\s'[a-zA-Z]+\\s--help'\\sfor\\smore\\sinformation)\\s*$"
    );

    /**
     * Only the first letter counts, case-insensitively, in powers of 1024: KB gives 1024, MB
     * 1048576, and B or any unknown unit 1.
     */
    public static final long unitMultiplier(String unit) {
        String unitLC = unit.toLowerCase();
        if (unitLC.startsWith("k")) {
            return 1024;
        }
        if (unitLC.startsWith("m")) {
            return 1048576;
        }
        if (unitLC.startsWith("g")) {
            return 1073741824;
        }
        if (unitLC.startsWith("t")) {
            return 1099511627776L;
        }
        return 1;
    }

    /**
     * parseSize("1.5", "MB") is 1.5 × 1048576 = 1572864; the cast drops any fraction, and a
     * malformed number throws NumberFormatException.
     */
    public static final long parseSize(String number, String unit) {
        return (long) (Double.parseDouble(number) * unitMultiplier(unit));
    }
}
