/*
 * Literal for the SQL * wildcard. Its text is "*", and it throws when evaluated or converted to a
 * database value.
 */
package t3.utils.sqlmongo;

public class WildcardExpr extends LiteralExpr {
    public WildcardExpr() {
        super("*");
    }

    @Override
    public Void evaluate() {
        throw new UnsupportedOperationException();
    }

    @Override
    public String toString() {
        return getValue().toString();
    }

    @Override
    public Object toDbValue() {
        return evaluate();
    }
}
