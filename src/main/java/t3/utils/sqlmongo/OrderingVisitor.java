/*
 * Turns ORDER BY terms into a MongoDB sort specification. Each term becomes a one-key object that
 * maps the expression to 1, or to -1 when DESC is present, and the term list merges these objects
 * in order.
 */
package t3.utils.sqlmongo;

import java.util.stream.Collectors;

import t3.utils.sql.mongo.grammar.SqlParser.OrderingTermContext;
import t3.utils.sql.mongo.grammar.SqlParser.OrderingTermsContext;

public class OrderingVisitor extends SqlToMongoVisitor {
    public OrderingVisitor(String sql) {
        super(sql);
    }

    public Expression visitOrderingTerm(OrderingTermContext ctx) {
        Expression expr = visit(ctx.expr());

        // Collation is refused only after the expression has been visited, so errors in the
        // expression itself surface first.
        if (ctx.collation() != null) {
            throw new SqlTranslationException(this, ctx, "COLLATION not supported here");
        }
        else {
            // Any failure from fromKeyValue is rethrown as a translation error tied to this term.
            try {
                return ObjectExpr.fromKeyValue(
                    expr,
                    Literal.fromValue((ctx.desc() != null) ? -1 : 1)
                );
            }
            catch (Exception e) {
                throw new SqlTranslationException(this, ctx, e);
            }
        }
    }

    public Expression visitOrderingTermList(OrderingTermsContext ctx) {
        return ObjectExpr.merge(ctx.orderingTerm().stream().map(this::visit).map(ObjectExpr.class::cast).collect(Collectors.toList()));
    }

    @Override
    public Object visitOrderingListRule(OrderingTermsContext ctx) {
        return visitOrderingTermList(ctx);
    }

    @Override
    public Object visitOrderingTermRule(OrderingTermContext ctx) {
        return visitOrderingTerm(ctx);
    }
}
