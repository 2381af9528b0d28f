package t3.utils.sqlmongo;

import com.mongodb.BasicDBObject;

import java.util.Arrays;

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
        // COUNT(*) adds 1 for each document; COUNT(field) adds 1 only where the field is above
        // null, that is present and not null, as SQL counts non-null values.
        if (getValue() instanceof WildcardExpr) {
            return new BasicDBObject("$sum", 1);
        }
        return new BasicDBObject("$sum", new BasicDBObject("$cond",
                Arrays.asList(new BasicDBObject("$gt", Arrays.asList("$" + getIdentifier(), null)), 1, 0)));
    }

}
