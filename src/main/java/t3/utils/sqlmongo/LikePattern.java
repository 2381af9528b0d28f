/*
 * Converts a SQL LIKE pattern into a case-insensitive regex anchored at both ends. % becomes .*, _
 * becomes ., and the escape character (backslash by default) makes the next character literal;
 * other regex metacharacters are escaped. With brackets enabled, [...] and [^...] pass through as
 * character classes, and inside them only characters special within a class are escaped.
 * buildRegex resets the cursor and builder fields, so toPattern can be called repeatedly on one
 * instance.
 */
package t3.utils.sqlmongo;

import com.google.common.collect.Sets;

import java.util.Set;
import java.util.regex.Pattern;

public class LikePattern {
    public static final Set regexSpecialChars = Sets.newHashSet('\\', '[', '(', ')', ']', '^', '$', '*', '{', '}', '?', '|', '+', ',', '.');
    public static final Set bracketSpecialChars = Sets.newHashSet('\\', '[', ']', '&', '^');
    private final String pattern;
    private final char regexNegation = '^';
    private final Character escape;

    // wildcard characters of the LIKE pattern
    protected char multiWildcard = '%';
    protected char singleWildcard = '_';

    private final boolean bracketsEnabled;
    private boolean inBrackets = false;

    private int index = 0;
    private StringBuilder regexBuilder;

    public LikePattern(String pattern, Character escape, boolean bracketsEnabled) {
        this.pattern = pattern;
        this.escape = escape;
        this.bracketsEnabled = bracketsEnabled;
    }

    public LikePattern(String pattern, boolean bracketsEnabled) {
        this(pattern, '\\', bracketsEnabled);
    }

    protected String buildRegex() {
        regexBuilder = new StringBuilder();
        index = 0;
        inBrackets = false;

        // appendNext returns how many pattern characters it consumed, either 1 or 2. For example,
        // a_% produces ^a..*$.
        while (index < pattern.length()) {
            index += appendNext();
        }

        // The leading ^ is the regexNegation character reused as the start anchor.
        return regexNegation + regexBuilder.toString() + '$';
    }

    public Pattern toPattern() {
        return Pattern.compile(buildRegex(), Pattern.CASE_INSENSITIVE);
    }

    private int appendNext() {
        if (escape != null && pattern.charAt(index) == escape) {
            // The escaped character is always literal, even % or _, because it goes through
            // escapeLiteral rather than escapeChar.
            regexBuilder.append(escapeLiteral(pattern.charAt(index + 1)));
            return 2;
        }
        else if (bracketsEnabled && !inBrackets && pattern.charAt(index) == '[') {
            inBrackets = true;
            regexBuilder.append('[');

            // [^ opens a negated class unless ^ is itself the escape character, and both
            // characters are consumed. A plain [ falls through and consumes one.
            if (pattern.charAt(index + 1) == regexNegation && (escape == null || regexNegation != escape)) {
                regexBuilder.append("^");
                return 2;
            }
        }
        else if (bracketsEnabled && inBrackets && pattern.charAt(index) == ']') {
            inBrackets = false;
            regexBuilder.append(']');
            return 1;
        }
        else {
            // Inside brackets, wildcards stay literal and only bracketSpecialChars are escaped, so
            // [%_] produces [%_].
            regexBuilder.append(escapeChar(pattern.charAt(index)));
        }

        return 1;
    }

    private String escapeLiteral(char literal) {
        return regexSpecialChars.contains(literal) ? "\\" + literal : literal + "";
    }

    private String escapeChar(char c) {
        if (inBrackets) {
            return bracketSpecialChars.contains(c) ? "\\" + c : c + "";
        }
        else if (c == multiWildcard) {
            return ".*";
        }
        else if (c == singleWildcard) {
            return ".";
        }
        else {
            return escapeLiteral(c);
        }
    }
}
