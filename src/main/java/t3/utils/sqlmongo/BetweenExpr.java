/*
 * Translates a BETWEEN test on a field into the range filter {key: {$gte: low, $lte: high}}. It
 * chains an $or of the matching $lt and $gt tests to that filter, so negating it gives the
 * outside-the-range filter.
 */
package t3.utils.sqlmongo;

import java.util.Arrays;

public class BetweenExpr extends ObjectExpr implements Chainable {
    protected final String key;
    protected final Expression lowerBound;
    protected final Expression upperBound;

    public BetweenExpr(Expression key, Expression lowerBound, Expression upperBound) {
        if (!(key instanceof Identifier)) {
            throw new IllegalArgumentException("not an identifier: " + key);
        }
        // Only identifiers are accepted, and the identifier's text becomes the field name.
        this.key = key.getValue().toString();
        this.lowerBound = lowerBound;
        this.upperBound = upperBound;

        // positives
        put(this.key, ObjectExpr.merge(Arrays.asList(
                fromOperator("$gte", lowerBound),
                fromOperator("$lte", upperBound))));

        // negatives
        chain(new OrCriteria(Arrays.asList(
                fromKeyValue(key, fromOperator("$lt", lowerBound)),
                fromKeyValue(key, fromOperator("$gt", upperBound)))).chain(this));
    }

    @Override
    public Object toDbValue() {
        return super.toBasicDBObject();
    }
}
