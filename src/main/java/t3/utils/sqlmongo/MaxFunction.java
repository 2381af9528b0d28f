/*
 * Wraps a single field reference as a MAX aggregate and renders it as a MongoDB $max accumulator
 * over that field.
 */
package t3.utils.sqlmongo;

import com.mongodb.BasicDBObject;

class MaxFunction extends AggregateFunction {
    public MaxFunction(Expression argument) {
        super(argument);

        if (!(argument instanceof Identifier)) {
            throw new IllegalArgumentException("argument to MAX must be an identifier");
        }
    }

    @Override
    public String getFunctionName() {
        return "MAX";
    }

    @Override
    protected String getIdentifier() {
        return ((Identifier)getValue()).getIdentifier();
    }

    /**
     * in MongoDB, this makes a MAX aggregation step.
     */
    @Override
    public BasicDBObject toMongoExpression() {
        // For a column price this gives {$max: "$price"}; the $ prefix makes MongoDB read the
        // string as a field path.
        return new BasicDBObject("$max", "$"+getIdentifier());
    }

}
