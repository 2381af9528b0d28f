/*
 * Base class for the SQL aggregate calls that become MongoDB expressions. create picks the
 * subclass by exact name for SUM, COUNT, MIN, MAX, AVG, STDEV and STDEVP, and accepts only one
 * argument. Subclasses supply the name and identifier that toString joins, and they build the
 * MongoDB document.
 */
package t3.utils.sqlmongo;

import com.mongodb.BasicDBObject;

abstract public class AggregateFunction extends LiteralExpr
{
    AggregateFunction(Expression value) {
        super(value);
    }

    public static AggregateFunction create(String name, ExpressionList values)
    {
        // The argument count is checked before the name, so an unknown function called with two
        // arguments reports the count problem.
        if (values.size() != 1) {
            throw new IllegalArgumentException("aggregate functions support a single argument");
        }

        // A string switch compares with equals, so the match is case-sensitive and "sum" falls to
        // the default error.
        switch (name)
        {
            case "SUM":
                return new SumFunction(values.get(0));
            case "COUNT":
                return new CountFunction(values.get(0));
            case "MIN":
                return new MinFunction(values.get(0));
            case "MAX":
                return new MaxFunction(values.get(0));
            case "AVG":
                return new AvgFunction(values.get(0));
            case "STDEV":
                return new StdevFunction(values.get(0));
            case "STDEVP":
                return new StdevpFunction(values.get(0));
            default:
                throw new IllegalArgumentException("aggregate function " + name + " not supported");
        }
    }

    protected abstract String getFunctionName();

    protected abstract String getIdentifier();

    public abstract BasicDBObject toMongoExpression();

    @Override
    public String toString()
    {
        // Yields "SUM(price)" when getFunctionName returns "SUM" and getIdentifier returns
        // "price".
        return getFunctionName() + "(" + getIdentifier() + ")";
    }
}
