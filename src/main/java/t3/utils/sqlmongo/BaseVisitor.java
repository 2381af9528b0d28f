/*
 * Base for the SQL parse-tree visitors. It keeps the original SQL text so a visit can quote the
 * source span of any rule, and it turns error nodes, unsupported rules and other exceptions into
 * SyntaxException values that carry that text.
 */
package t3.utils.sqlmongo;

import org.antlr.v4.runtime.ParserRuleContext;
import org.antlr.v4.runtime.tree.ErrorNode;

import t3.utils.syntax.SyntaxException;
import t3.utils.query.sqlmongo.grammar.SqlBaseVisitor;
import t3.utils.sql.mongo.grammar.SqlParser.UnsupportedContext;

public class BaseVisitor<T> extends SqlBaseVisitor<T> {
    protected final String sql;

    public BaseVisitor(String sql) {
        this.sql = sql;
    }

    /**
     * Missing tokens fall back to the whole input bounds; if start is after stop, as for an empty
     * span, the whole SQL is returned.
     */
    public String getSourceText(ParserRuleContext ctx) {
        int start = ctx.getStart() != null ? ctx.getStart().getStartIndex() : 0;
        // Stop indexes are inclusive, so the substring below ends at stop + 1; a span at 7..9
        // yields sql.substring(7, 10), three characters.
        int stop = ctx.getStop() != null ? ctx.getStop().getStopIndex() : sql.length()-1;

        if (start <= stop) {
            return sql.substring(start, stop + 1);
        }

        return sql;
    }

    public T visitErrorNode(ErrorNode node) {
        throw new SyntaxException(sql, null, "Unexpected token " + node.getText());
    }

    @Override
    public T visitUnsupportedRule(UnsupportedContext ctx) {
        throw new SyntaxException(sql, ctx, "Unexpected token: " + getSourceText(ctx));
    }

    protected SyntaxException wrapError(ParserRuleContext ctx, Throwable e) {
        // An existing SyntaxException is reused with its context replaced by ctx. Any other error
        // is wrapped with its message and stack trace, so the report still points at the original
        // throw site.
        if (e instanceof SyntaxException) {
            ((SyntaxException)e).setContext(ctx);
            return (SyntaxException)e;
        }
        else {
            SyntaxException exception = new SyntaxException(sql, ctx, e.getMessage(), e);

            exception.setStackTrace(e.getStackTrace());

            return exception;
        }
    }



}
