/*
 * Wraps a single field reference as a SUM aggregate and renders it as a MongoDB $sum accumulator
 * over that field.
 */
package t3.utils.sqlmongo;

import com.mongodb.BasicDBObject;

class SumFunction extends AggregateFunction {
    public SumFunction(Expression argument) {
        super(argument);

        if (!(argument instanceof Identifier)) {
            throw new IllegalArgumentException("argument to SUM must be an identifier");
        }
    }

    @Override
    public String getFunctionName() {
        return "SUM";
    }

    @Override
    protected String getIdentifier() {
        return ((Identifier)getValue()).getIdentifier();
    }

    /**
     * in MongoDB, this makes an SUM aggregation step.
     */
    @Override
    public BasicDBObject toMongoExpression() {
        // For a column price this gives {$sum: "$price"}; the $ prefix makes MongoDB read the
        // string as a field path.
        return new BasicDBObject("$sum", "$"+getIdentifier());
    }

}
