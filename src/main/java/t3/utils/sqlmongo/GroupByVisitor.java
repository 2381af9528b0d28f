/*
 * Collects GROUP BY columns. Visiting the clause starts a fresh key list and defers to the
 * superclass visit. Columns arrive through the overridden column rule, and each column expression
 * must be an Identifier before it is appended to that list.
 */
package t3.utils.sqlmongo;

import t3.utils.sql.mongo.grammar.SqlParser.GroupByClauseContext;
import t3.utils.sql.mongo.grammar.SqlParser.GroupByColumnContext;

public class GroupByVisitor extends SqlToMongoVisitor {

    /**
     * visitGroupByClause sets this before any column is visited, and visitGroupByColumn adds to
     * it, so that order is required.
     */
    private ExpressionList groupKeys = null;

    public GroupByVisitor(String sql) {
        super(sql);
    }

    public Expression visitGroupByClause(GroupByClauseContext ctx) {
        groupKeys = new ExpressionList();

        super.visitGroupByClauseRule(ctx);

        return groupKeys;
    }

    public Expression visitGroupByColumn(GroupByColumnContext ctx) {
        Expression key = (Expression) super.visitGroupByColumnRule(ctx);

        if (!(key instanceof Identifier)) throw new IllegalArgumentException("GROUP BY not an identifier");

        groupKeys.addExpression(key);

        return key;
    }

    @Override
    public Object visitGroupByColumnRule(GroupByColumnContext ctx) {
        return visitGroupByColumn(ctx);
    }

    @Override
    public Object visitGroupByClauseRule(GroupByClauseContext ctx) {
        return visitGroupByClause(ctx);
    }
}
