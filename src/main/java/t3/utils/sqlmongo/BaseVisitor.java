package t3.utils.sqlmongo;

import org.antlr.v4.runtime.ParserRuleContext;
import org.antlr.v4.runtime.tree.ErrorNode;

import t3.utils.exceptions.SqlQueryException;
import t3.utils.query.sqlmongo.grammar.SqlBaseVisitor;
import t3.utils.query.sqlmongo.grammar.UnsupportedContext;

public class BaseVisitor extends SqlBaseVisitor {
    protected final String sql;

    public BaseVisitor(String sql) {
        this.sql = sql;
    }

    /**
     * Missing tokens fall back to the whole input bounds; if start is not before stop, such as a
     * one-character span, the whole SQL is returned.
     */
    public String getSourceText(ParserRuleContext ctx) {
        int start = ctx.getStart() != null ? ctx.getStart().getStartIndex() : 0;
        int stop = ctx.getStop() != null ? ctx.getStop().getStopIndex() : sql.length()-1;

        if (start < stop) {
            return sql.substring(start, stop + 1);
        }

        return sql;
    }

    public Object visitErrorNode(ErrorNode node) {
        throw new SqlQueryException(sql, null, "Unexpected token " + node.getText());
    }

    @Override
    public Object visitUnsupportedRule(UnsupportedContext ctx) {
        throw new SqlQueryException(sql, ctx, "Unexpected token: " + getSourceText(ctx));
    }

    /**
     * Existing query errors are reused with this context attached; others are wrapped, keeping
     * their message and stack trace.
     */
    protected SqlQueryException wrapError(ParserRuleContext ctx, Throwable e) {
        if (e instanceof SqlQueryException) {
            ((SqlQueryException)e).setContext(ctx);
            return (SqlQueryException)e;
        }
        else {
            SqlQueryException exception = new SqlQueryException(sql, ctx, e.getMessage(), e);

            exception.setStackTrace(e.getStackTrace());

            return exception;
        }
    }



}
