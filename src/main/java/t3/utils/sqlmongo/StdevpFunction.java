/*
 * Wraps a single field reference as a STDEVP aggregate and renders it as MongoDB's population
 * standard deviation accumulator over that field.
 */
package t3.utils.sqlmongo;

import com.mongodb.BasicDBObject;

class StdevpFunction extends AggregateFunction {
    public StdevpFunction(Expression argument) {
        super(argument);

        if (!(argument instanceof Identifier)) {
            throw new IllegalArgumentException("argument to STDEVP must be an identifier");
        }
    }

    @Override
    public String getFunctionName() {
        return "STDEVP";
    }

    @Override
    protected String getIdentifier() {
        return ((Identifier)getValue()).getIdentifier();
    }

    /**
     * in MongoDB, this makes an STDEVP aggregation step.
     */
    @Override
    public BasicDBObject toMongoExpression() {
        // For a column price this gives {$stdDevPop: "$price"}, which divides by n, unlike STDEV.
        return new BasicDBObject("$stdDevPop", "$"+getIdentifier());
    }

}
