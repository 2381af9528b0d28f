/*
 * Reads a LIMIT clause into a (limit, offset) pair of expressions using a nested
 * SqlToMongoVisitor. validateLimit then checks that both are whole numbers and turns them into
 * longs.
 */
package t3.utils.sqlmongo;

import org.apache.commons.math3.util.Pair;

import t3.utils.sql.mongo.grammar.SqlParser.LimitClauseContext;

public class LimitVisitor extends BaseVisitor {

    /**
     * Translates the clause's sub-expressions. Field initializers run after BaseVisitor's
     * constructor has set sql, so this visitor gets the same query text.
     */
    protected SqlToMongoVisitor visitor = new SqlToMongoVisitor(sql);

    public LimitVisitor(String sql) {
        super(sql);
    }

    /**
     * Offset stays null when only one expression is present; values are not checked here. In
     * LIMIT a, b the offset a comes first, in LIMIT a OFFSET b it comes second.
     */
    public Pair visitLimitClause(LimitClauseContext ctx) {
        // For LIMIT 5, 10 there is no OFFSET keyword and there are two expressions, so offsetFirst
        // is true and the result is limit 10, offset 5. LIMIT 10 OFFSET 5 gives the same pair.
        final boolean offsetFirst = ctx.K_OFFSET() == null && ctx.expr().size() > 1;
        Expression limit = visitor.visit(ctx.expr(offsetFirst ? 1 : 0));
        Expression offset = null;

        if (ctx.expr().size() > 1) {
            offset = visitor.visit(ctx.expr(offsetFirst ? 0 : 1));
        }

        return new Pair(limit, offset);
    }

    /**
     * Accepts only Integer or Long values. LIMIT 2.5 or a string fails with a message naming the
     * clause, and an absent offset stays null in the returned pair of longs.
     */
    public Pair validateLimit(Pair limit) throws IllegalArgumentException {
        Expression limit_expr =  (Expression)limit.getFirst();
        Expression offset_expr =  (Expression)limit.getSecond();

        if (limit_expr.getValue() instanceof Number) {
            Number limitAmount = (Number)limit_expr.getValue();
            if (limitAmount instanceof Long || limitAmount instanceof Integer) {
                if (offset_expr != null) {
                    if (offset_expr.getValue() instanceof Number) {
                        Number offsetAmount = (Number) offset_expr.getValue();
                        if (offsetAmount instanceof Long || offsetAmount instanceof Integer) {
                            return new Pair(((Number) limit_expr.getValue()).longValue(), ((Number) offset_expr.getValue()).longValue());
                        }
                        else {
                            throw new IllegalArgumentException("OFFSET not a whole number: " + offset_expr);
                        }
                    }
                    else {
                        throw new IllegalArgumentException("OFFSET not a number: " + offset_expr);
                    }
                }
                else {
                    return new Pair(((Number) limit_expr.getValue()).longValue(), null);
                }
            }
            else {
                throw new IllegalArgumentException("LIMIT not a whole number: " + limit_expr);
            }
        }
        else {
            throw new IllegalArgumentException("LIMIT not a number: " + limit_expr);
        }
    }

    @Override
    public Object visitLimitRule(LimitClauseContext ctx) {
        return visitLimitClause(ctx);
    }

}
