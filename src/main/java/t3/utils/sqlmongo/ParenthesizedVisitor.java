package t3.utils.sqlmongo;

import t3.utils.sql.mongo.grammar.SqlParser.WhereExprContext;

public class ParenthesizedVisitor extends SqlToMongoVisitor {
    public ParenthesizedVisitor(String sql) {
        super(sql);
    }

    /**
     * Parentheses only group, so the inner expression is returned unchanged.
     */
    public Expression visitParenthesized(WhereExprContext ctx) {
        return (Expression)(visit(ctx.expr()));
    }

    @Override
    public Object visitWhereRule(WhereExprContext ctx) {
        return visitParenthesized(ctx);
    }

}
