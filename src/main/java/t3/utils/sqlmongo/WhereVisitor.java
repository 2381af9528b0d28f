package t3.utils.sqlmongo;

import t3.utils.sql.mongo.grammar.SqlParser.WhereExprContext;

public class WhereVisitor extends SqlToMongoVisitor {
    public WhereVisitor(String sql) {
        super(sql);
    }

    /**
     * The WHERE clause yields its condition, translated as an expression.
     */
    public Expression visitWhere(WhereExprContext ctx) {
        return visit(ctx.expr());
    }

    @Override
    public Object visitWhereRule(WhereExprContext ctx) {
        // Rule visits go through visitWhere, so a WHERE clause yields only its translated
        // condition.
        return visitWhere(ctx);
    }

}
