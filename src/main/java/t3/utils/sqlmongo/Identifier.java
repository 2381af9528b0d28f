/*
 * Literal tagged as an identifier whose string value has backtick or square-bracket quoting
 * removed. The two-argument form joins table and column into a dotted path such as t.col.
 */
package t3.utils.sqlmongo;

public class Identifier extends ValueLiteral {
    protected Identifier(Object value) {
        super(unquoteIdentifier(value.toString()), "IDENTIFIER");
    }

    protected Identifier(String table_name, Identifier column_name) {
        super(String.format("%s.%s", unquoteIdentifier(table_name), column_name.getValue()), "NESTED IDENTIFIER");
    }

    @Override
    public final boolean isIdentifier() {
        return true;
    }

    public String getIdentifier() {
        return unquoteIdentifier((String) getValue());
    }

    /**
     * Backticks: `a``b` becomes a`b, with doubled backticks collapsed to one. Brackets: [a b]
     * becomes a b, with no inner unescaping. Any other value is returned unchanged.
     */
    protected static String unquoteIdentifier(String value) {
        if (Literal.isWrappedIn(value, "`")) {
            value = value.substring(1, value.length()-1);

            return value.replaceAll("``", "`");
        }

        if (value.startsWith("[") && value.endsWith("]")) {
            return value.substring(1, value.length()-1);
        }

        return value;
    }

    public static Identifier ofBracketed(String s) {
        return new Identifier(String.format("[%s]", Literal.unquote(s)));
    }

}
