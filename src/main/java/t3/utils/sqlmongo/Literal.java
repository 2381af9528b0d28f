/*
 * Base for constant values in the expression tree. It holds a value plus a type label used for
 * display. fromValue maps raw parser values to NULL, STRING, pattern or generic literals, and the
 * quote helpers here are shared with Identifier.
 */
package t3.utils.sqlmongo;

import java.util.regex.Pattern;

public class Literal extends Expression {
    protected final String typeName;

    protected Literal(Object value) {
        // The label defaults to the value's upper-cased simple class name, e.g. LONG for a Long,
        // or NULL for null.
        this(value, value!=null?value.getClass().getSimpleName().toUpperCase():"NULL");
    }

    protected Literal(Object value, String typeName) {
        super(value);
        this.typeName = typeName;
    }

    @Override
    public String toString() {
        // Prints the serialized value followed by the type label in parentheses.
        return String.format("%s (%s)", super.toString(), typeName);
    }

    protected static String unquote(String s) {
        if (isWrappedIn(s, "\"") || isWrappedIn(s, "'")) {
            // A lone quote character counts as wrapped at both ends, so "'" unquotes to an empty
            // string instead of failing in substring.
            s = s.length() > 1 ? s.substring(1, s.length() - 1) : "";
        }

        return s;
    }

    protected static boolean isWrappedIn(String value, String quote) {
        return value.startsWith(quote) && value.endsWith(quote);
    }

    @Override
    public Object toDbValue() {
        return getValue();
    }

    public static boolean isIdentifierExpression(Expression expression) {
        return expression != null &&
               (expression instanceof ValueLiteral) &&
               ((ValueLiteral)expression).isIdentifier();
    }

    public static Literal fromValue(Object value) {
        if (value == null) {
            return NullLiteral.NULL_INSTANCE;
        }

        if (value instanceof String) {
            String string = unquote(((String) value));
            // A doubled quote stands for one, so "a""b" becomes a"b and 'a''b' becomes a'b.
            if (isWrappedIn(((String) value), "\"")) {
                string = string.replaceAll("\"\"", "\"");
            } else if (isWrappedIn(((String) value), "'")) {
                string = string.replaceAll("''", "'");
            }

            return new ValueLiteral(string, "STRING");
        }

        if (value instanceof Pattern) {
            return new PatternLiteral(((Pattern) value));
        }

        return new Literal(value);
    }

}
