package t3.utils.sqlmongo;

import com.mongodb.BasicDBObject;

/**
 * Accepts an identifier or the wildcard; getIdentifier returns "*" for the wildcard.
 */
class CountFunction extends AggregateFunction {
    public CountFunction(Expression argument) {
        super(argument);

        if (!(argument instanceof Identifier) && !(argument instanceof WildcardExpr)) {
            throw new IllegalArgumentException("argument to COUNT must be an identifier or '*'");
        }
    }

    @Override
    public String getFunctionName() {
        return "COUNT";
    }

    @Override
    protected String getIdentifier() {
        if (getValue() instanceof WildcardExpr) {
            return "*";
        }

        return ((Identifier)getValue()).getIdentifier();
    }

    /**
     * in MongoDB, this makes a COUNT aggregation step.
     */
    @Override
    public BasicDBObject toMongoExpression() {
        // Counts documents by adding 1 each, whatever the argument, so nulls in the field are
        // counted too.
        return new BasicDBObject("$sum", 1);
    }

}
