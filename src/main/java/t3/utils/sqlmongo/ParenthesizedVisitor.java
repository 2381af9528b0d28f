package t3.utils.sqlmongo;

import t3.utils.query.sqlmongo.grammar.ParenthesizedContext;

public class ParenthesizedVisitor extends ExpressionVisitor {
    public ParenthesizedVisitor(String sql) {
        super(sql);
    }

    /**
     * Parentheses only group, so the inner expression is returned unchanged.
     */
    public Expression visitParenthesized(ParenthesizedContext ctx) {
        return (Expression)(visit(ctx.expression()));
    }

    @Override
    public Object visitParenthesizedRule(ParenthesizedContext ctx) {
        return visitParenthesized(ctx);
    }

}
