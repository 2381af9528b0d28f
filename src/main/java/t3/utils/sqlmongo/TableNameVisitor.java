/*
 * Resolves the qualified table name in FROM to the expression for the bare table name. Aliases and
 * forms other than a plain table name are refused, while an INDEXED clause is logged and ignored.
 */
package t3.utils.sqlmongo;

import org.pmw.tinylog.Logger;

import t3.utils.sql.mongo.grammar.SqlParser.QualifiedTableNameContext;

public class TableNameVisitor extends SqlToMongoVisitor {
    public TableNameVisitor(String sql) {
        super(sql);
    }

    public Expression visitQualifiedTableName(QualifiedTableNameContext ctx) {
        if (ctx.tableName() != null) {
            if (ctx.tableAlias() != null) {
                throw new SqlTranslationException(this, ctx, "Table alias not supported");
            }
            if (ctx.indexedBy() != null) {
                // This only warns; the returned name is the same with or without the INDEXED
                // clause.
                Logger.warn("INDEXED clause will be ignored here: " +  ctx.getText());
            }

            return visit(ctx.tableName());
        }
        else {
            throw new SqlTranslationException(this, ctx, "Only TABLE_NAME format is supported");

        }
    }

    @Override
    public Object visitQualifiedTableNameRule(QualifiedTableNameContext ctx) {
        return visitQualifiedTableName(ctx);
    }

}
