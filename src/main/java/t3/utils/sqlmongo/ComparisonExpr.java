/*
 * Builds a single-field comparison filter {key: {operator: operand}} and links it to its negation.
 * When no counterpart is passed in, the constructor looks up the inverse operator and builds that
 * comparison. It passes itself as the inverse's counterpart, so construction stops after one
 * level. For example, $lt gets a partner that uses $gte.
 */
package t3.utils.sqlmongo;

public class ComparisonExpr extends ObjectExpr implements Chainable {
    protected final String key;
    protected final String operator;
    protected final Expression operand;

    ComparisonExpr(Expression key, Expression operand, String operator, ObjectExpr chained) {
        if (!(key instanceof Identifier)) {
            throw new IllegalArgumentException("not an identifier: " + key);
        }

        this.key = key.getValue().toString();
        this.operand = operand;
        this.operator = operator;

        put(this.key, fromOperator(operator, operand));

        if (chained != null) {
            chain(chained);
        }
        else {
            // The negation of $ne is the plain {key: value} form that $eq uses.
            if ("$ne".equals(operator)) {
                // chain() returns its receiver, so the plain {key: value} form and this comparison
                // end up pointing at each other.
                chain(fromKeyValue(key, operand).chain(this));
            }
            else {
                String inverseOperator = INVERSE_OPERATORS.get(operator);
                ObjectExpr opposite = new ComparisonExpr(new Identifier(this.key), operand, inverseOperator, this);
                chain(opposite);
            }
        }
    }

    ComparisonExpr(Expression key, Expression operand, String operator) {
        this(key, operand, operator, null);
    }

    @Override
    public Object toDbValue() {
        return super.toBasicDBObject();
    }

}
