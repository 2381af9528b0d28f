/*
 * Translates the SELECT column list into an ExpressionList of visited expressions. Columns given
 * by table name and columns with aliases are rejected, and any column that yields null makes the
 * whole result null.
 */
package t3.utils.sqlmongo;

import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import t3.utils.sql.mongo.grammar.SqlParser.ResultColumnContext;
import t3.utils.sql.mongo.grammar.SqlParser.ResultColumnsContext;

public class ResultColumnVisitor extends SqlToMongoVisitor {
    public ResultColumnVisitor(String sql) {
        super(sql);
    }

    public Expression visitResultColumns(ResultColumnsContext ctx) {
        List<Expression> designator_list = ctx.resultColumn().stream().map(this::visitResultColumn).collect(Collectors.toList());
        // One column with neither a table name nor an expression turns the whole result into null
        // rather than a partial list.
        if (designator_list.stream().anyMatch(Objects::isNull)) {
            return null;
        }
        return new ExpressionList(designator_list);
    }

    public Expression visitResultColumn(ResultColumnContext ctx) {
        if (ctx.tableName() != null) {
            throw new SqlTranslationException(this, ctx, "No support for result column by table name");
        }
        else if (ctx.expr() != null) {
            // Aliases are checked only for expression columns, and the check comes before the
            // expression is visited, so an aliased column fails before translation.
            if (ctx.columnAlias() != null) {
                throw new SqlTranslationException(this, ctx, "column aliases are not supported");
            }

            return visit(ctx.expr());
        }

        return null;
    }

    @Override
    public Object visitResultColumnRule(ResultColumnContext ctx) {
        return visitResultColumn(ctx);
    }

    @Override
    public Object visitResultColumnsRule(ResultColumnsContext ctx) {
        return visitResultColumns(ctx);
    }
}
