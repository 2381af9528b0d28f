/*
 * Wraps a single field reference as a MIN aggregate and renders it as a MongoDB $min accumulator
 * over that field.
 */
package t3.utils.sqlmongo;

import com.mongodb.BasicDBObject;

class MinFunction extends AggregateFunction {
    public MinFunction(Expression argument) {
        super(argument);

        if (!(argument instanceof Identifier)) {
            throw new IllegalArgumentException("argument to MIN must be an identifier");
        }
    }

    @Override
    public String getFunctionName() {
        return "MIN";
    }

    @Override
    protected String getIdentifier() {
        return ((Identifier)getValue()).getIdentifier();
    }

    /**
     * in MongoDB, this makes an MIN aggregation step.
     */
    @Override
    public BasicDBObject toMongoExpression() {
        // For a column price this gives {$min: "$price"}; the $ prefix makes MongoDB read the
        // string as a field path.
        return new BasicDBObject("$min", "$"+getIdentifier());
    }

}
