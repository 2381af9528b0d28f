package t3.utils.sqlmongo;

import java.util.stream.Collectors;

import t3.utils.query.sqlmongo.grammar.OrderingTermContext;
import t3.utils.query.sqlmongo.grammar.OrderingTermListContext;

public class OrderingVisitor extends ExpressionVisitor {
    public OrderingVisitor(String sql) {
        super(sql);
    }

    /**
     * Produces one {expr: 1} entry for ascending or {expr: -1} for DESC, the MongoDB sort
     * direction.
     */
    public Expression visitOrderingTerm(OrderingTermContext ctx) {
        Expression expr = (Expression) visit(ctx.expression());

        if (ctx.collation() != null) {
            throw new VisitorException(this, ctx, "COLLATION not supported here");
        }
        else {
            try {
                return ObjectExpr.fromKeyValue(
                    expr,
                    Literal.fromValue((ctx.desc() != null) ? -1 : 1)
                );
            }
            catch (Exception e) {
                // Any failure building the entry is rethrown tied to this term's context.
                throw new VisitorException(this, ctx, e);
            }
        }
    }

    public Expression visitOrderingTermList(OrderingTermListContext ctx) {
        // Terms are merged in source order, which sets the sort priority.
        return ObjectExpr.merge(ctx.orderingTerms().stream().map(this::visit).map(ObjectExpr.class::cast).collect(Collectors.toList()));
    }

    @Override
    public Object visitOrderingListRule(OrderingTermListContext ctx) {
        return visitOrderingTermList(ctx);
    }

    @Override
    public Object visitOrderingTermRule(OrderingTermContext ctx) {
        return visitOrderingTerm(ctx);
    }
}
