/*
 * Wraps a single field reference as a STDEV aggregate and renders it as MongoDB's sample standard
 * deviation accumulator over that field.
 */
package t3.utils.sqlmongo;

import com.mongodb.BasicDBObject;

class StdevFunction extends AggregateFunction {
    public StdevFunction(Expression argument) {
        super(argument);

        if (!(argument instanceof Identifier)) {
            throw new IllegalArgumentException("argument to STDEV must be an identifier");
        }
    }

    @Override
    public String getFunctionName() {
        return "STDEV";
    }

    @Override
    protected String getIdentifier() {
        return ((Identifier)getValue()).getIdentifier();
    }

    /**
     * in MongoDB, this makes an STDEV aggregation step.
     */
    @Override
    public BasicDBObject toMongoExpression() {
        // For a column price this gives {$stdDevSamp: "$price"}, which divides by n - 1, unlike
        // STDEVP.
        return new BasicDBObject("$stdDevSamp", "$"+getIdentifier());
    }

}
