/*
 * Stands for a parse that failed, keeping the query text and the exception that caused it. toQuery
 * yields null. rethrow surfaces the error as a QueryParseException that wraps the cause, or
 * reports that nothing was parsed when there is no cause.
 */
package t3.utils.sqlmongo;

import org.antlr.v4.runtime.ParserRuleContext;

import t3.utils.query.BaseQuery;
import t3.utils.sql.mongo.exceptions.QueryParseException;

public class FailedSqlQuery extends ParsedSqlQuery {

    private final Throwable cause;

    public FailedSqlQuery(String queryText, ParserRuleContext ctx, Throwable cause) {
        super(queryText, ctx);
        this.cause = cause;
    }

    /**
     *
     * @return The underlying exception, or null if there is none.
     */
    public Throwable getException() { return cause; }

    public void rethrow() throws QueryParseException {
        if (cause != null) {
            final QueryParseException qpe = new QueryParseException(cause.getMessage(), cause);
            // Copying the cause's stack trace makes the thrown exception point at where parsing
            // failed rather than at this method.
            qpe.setStackTrace(cause.getStackTrace());
            throw qpe;
        }
        else throw new QueryParseException("no query parsed");
    }

    @Override
    public BaseQuery toQuery() {
        return null;
    }

    @Override
    public String toString() {
        return "Error with SQL '''" + queryText + "''' : " + cause;
    }
}
