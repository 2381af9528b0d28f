/*
 * Wraps a single field reference as an AVG aggregate and renders it as a MongoDB $avg accumulator
 * over that field.
 */
package t3.utils.sqlmongo;

import com.mongodb.BasicDBObject;

class AvgFunction extends AggregateFunction {
    public AvgFunction(Expression argument) {
        super(argument);

        if (!(argument instanceof Identifier)) {
            throw new IllegalArgumentException("argument to AVG must be an identifier");
        }
    }

    @Override
    public String getFunctionName() {
        return "AVG";
    }

    @Override
    protected String getIdentifier() {
        return ((Identifier)getValue()).getIdentifier();
    }

    /**
     * in MongoDB, this makes an AVG aggregation step.
     */
    @Override
    public BasicDBObject toMongoExpression() {
        // For a column price this gives {$avg: "$price"}; the $ prefix makes MongoDB read the
        // string as a field path, not a constant.
        return new BasicDBObject("$avg", "$"+getIdentifier());
    }

}
