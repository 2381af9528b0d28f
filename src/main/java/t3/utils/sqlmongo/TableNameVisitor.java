package t3.utils.sqlmongo;

import org.pmw.tinylog.Logger;

import t3.utils.query.sqlmongo.grammar.QualifiedTableNameContext;

public class TableNameVisitor extends ExpressionVisitor {
    public TableNameVisitor(String sql) {
        super(sql);
    }

    /**
     * Aliases throw, while INDEXED BY is only logged and dropped so the query still runs.
     */
    public Expression visitQualifiedTableName(QualifiedTableNameContext ctx) {
        if (ctx.tableName() != null) {
            if (ctx.tableAlias() != null) {
                throw new VisitorException(this, ctx, "Table alias not supported");
            }
            if (ctx.indexedBy() != null) {
                Logger.warn("INDEXED clause will be ignored here: " +  ctx.getText());
            }

            return (Expression)visit(ctx.tableName());
        }
        else {
            // Any other table form is rejected.
            throw new VisitorException(this, ctx, "Only TABLE_NAME format is supported");

        }
    }

    @Override
    public Object visitQualifiedTableNameRule(QualifiedTableNameContext ctx) {
        return visitQualifiedTableName(ctx);
    }

}
