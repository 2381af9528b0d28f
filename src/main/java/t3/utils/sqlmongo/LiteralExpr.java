/*
 * Base for literal expressions whose value also serves as their key and string form. evaluate
 * throws by default, so toDbValue fails unless a subclass overrides evaluate.
 */
package t3.utils.sqlmongo;

public abstract class LiteralExpr extends Expression {
    public LiteralExpr(Object value) {
        super(value);
    }

    public Void evaluate() {
        throw new UnsupportedOperationException();
    }

    @Override
    public String toString() {
        return getValue().toString();
    }

    @Override
    protected Object getKey() {
        return getValue();
    }

    @Override
    public Object toDbValue() {
        return evaluate();
    }
}
