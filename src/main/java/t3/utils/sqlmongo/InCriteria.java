/*
 * Builds the MongoDB filter for "field IN (values)" as {key: {$in: values}}. A single value is
 * wrapped into a one-item list, and field references among the values are rejected. The object
 * also chains a negated form, {key: {$not: {$in: values}}}, which chains back to this object, so
 * either form can reach the other.
 */
package t3.utils.sqlmongo;

import java.util.Collections;

public class InCriteria extends ObjectExpr implements Chainable
{
    protected final String key;
    protected final ExpressionList valueList;

    public InCriteria(Expression identifier, Expression value)
    {
        // Only a plain field reference can stand on the left, and its value's string form becomes
        // the document key.
        if (!(identifier instanceof Identifier)) {
            throw new IllegalArgumentException("not an identifier: " + identifier);
        }

        this.key = identifier.getValue().toString();

        if (value instanceof ExpressionList) {
            this.valueList = (ExpressionList) value;
        } else {
            this.valueList = new ExpressionList(Collections.singleton(value));
        }

        // Each list element is tested, so "a IN (1, b)" throws because of b.
        if (valueList.stream().anyMatch(Literal::isIdentifierExpression)) {
            throw new IllegalArgumentException("field references in 'IN' expressions are not yet supported");
        }

        put(key, fromOperator("$in", valueList));
        // Both the direct form and the chained $not form share the same valueList instance.
        chain(
                fromKeyValue(identifier, fromOperator("$not", fromOperator("$in", valueList))).chain(this)
        );
    }

    @Override
    public Object toDbValue() {
        // The database value is the document form built from the entries put above.
        return super.toBasicDBObject();
    }
}
