package t3.utils.sqlmongo;

public class ComparisonExpr extends ObjectExpr implements Chainable {
    protected final String key;
    protected final String operator;
    protected final Expression value2;

    ComparisonExpr(Expression key, Expression value2, String operator, ObjectExpr chained) {
        if (!(key instanceof Identifier)) {
            throw new IllegalArgumentException("not an identifier: " + key);
        }

        this.key = key.getValue().toString();
        this.value2 = value2;
        this.operator = operator;

        put(this.key, fromOperator(operator, value2));

        if (chained != null) {
            chain(chained);
        }
        else {
            // The negation of $ne is the plain {key: value} form that $eq uses.
            if ("$ne".equals(operator)) {
                chain(fromKeyValue(key, value2).chain(this));
            }
            else {
                // An operator missing from INVERSE_OPERATORS yields null here and is passed on to
                // the opposite comparison.
                String inverseOperator = INVERSE_OPERATORS.get(operator);
                // Passing this as chained stops the opposite comparison from building its own
                // inverse, which would otherwise recurse without end.
                ObjectExpr opposite = new ComparisonExpr(new Identifier(this.key), value2, inverseOperator, this);
                chain(opposite);
            }
        }
    }

    ComparisonExpr(Expression key, Expression value2, String operator) {
        this(key, value2, operator, null);
    }

    @Override
    public Object toDbValue() {
        return super.toBasicDBObject();
    }

}
