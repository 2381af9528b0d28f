/*
 * Converts one parsed SQL statement into a MongoQuery. The single-table SELECT forms are checked
 * for unsupported clauses and handed to buildQuery. buildQuery asks the helper visitors for the
 * collection name, columns, GROUP BY keys and WHERE filter, and records how columns map to SELECT
 * positions. Wrapping forms (a full SELECT statement, a nested SELECT, a single-part union)
 * convert their inner part, copy it into a new MongoQuery for their own text, and then apply their
 * LIMIT and ORDER BY. Every other statement kind throws UnsupportedStatementException, and errors
 * from inside conversion are passed through wrapError with the current context.
 */
package t3.utils.sqlmongo;

import com.google.common.base.Strings;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Multimap;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.antlr.v4.runtime.ParserRuleContext;
import org.apache.commons.math3.util.Pair;

import t3.utils.syntax.SyntaxException;
import t3.utils.sql.mongo.grammar.SqlParser.AlterTableStmtContext;
import t3.utils.sql.mongo.grammar.SqlParser.AnalyzeStmtContext;
import t3.utils.sql.mongo.grammar.SqlParser.AttachStmtContext;
import t3.utils.sql.mongo.grammar.SqlParser.BeginStmtContext;
import t3.utils.sql.mongo.grammar.SqlParser.CommitStmtContext;
import t3.utils.sql.mongo.grammar.SqlParser.CompoundSelectContext;
import t3.utils.sql.mongo.grammar.SqlParser.CreateIndexStmtContext;
import t3.utils.sql.mongo.grammar.SqlParser.CreateTableStmtContext;
import t3.utils.sql.mongo.grammar.SqlParser.CreateTriggerStmtContext;
import t3.utils.sql.mongo.grammar.SqlParser.CreateViewStmtContext;
import t3.utils.sql.mongo.grammar.SqlParser.CreateVirtualTableStmtContext;
import t3.utils.sql.mongo.grammar.SqlParser.DeleteLimitedStmtContext;
import t3.utils.sql.mongo.grammar.SqlParser.DeleteStmtContext;
import t3.utils.sql.mongo.grammar.SqlParser.DetachStmtContext;
import t3.utils.sql.mongo.grammar.SqlParser.DropIndexStmtContext;
import t3.utils.sql.mongo.grammar.SqlParser.DropTableStmtContext;
import t3.utils.sql.mongo.grammar.SqlParser.DropTriggerStmtContext;
import t3.utils.sql.mongo.grammar.SqlParser.DropViewStmtContext;
import t3.utils.sql.mongo.grammar.SqlParser.GroupByClauseContext;
import t3.utils.sql.mongo.grammar.SqlParser.InsertStmtContext;
import t3.utils.sql.mongo.grammar.SqlParser.LimitClauseContext;
import t3.utils.sql.mongo.grammar.SqlParser.OrderingTermsContext;
import t3.utils.sql.mongo.grammar.SqlParser.PragmaStmtContext;
import t3.utils.sql.mongo.grammar.SqlParser.ReindexStmtContext;
import t3.utils.sql.mongo.grammar.SqlParser.ReleaseStmtContext;
import t3.utils.sql.mongo.grammar.SqlParser.ResultColumnsContext;
import t3.utils.sql.mongo.grammar.SqlParser.RollbackStmtContext;
import t3.utils.sql.mongo.grammar.SqlParser.SavepointStmtContext;
import t3.utils.sql.mongo.grammar.SqlParser.SelectFromContext;
import t3.utils.sql.mongo.grammar.SqlParser.SelectFromTableContext;
import t3.utils.sql.mongo.grammar.SqlParser.SelectStmtContext;
import t3.utils.sql.mongo.grammar.SqlParser.SelectUnionContext;
import t3.utils.sql.mongo.grammar.SqlParser.SimpleSelectContext;
import t3.utils.sql.mongo.grammar.SqlParser.QualifiedTableNameContext;
import t3.utils.sql.mongo.grammar.SqlParser.UpdateLimitedStmtContext;
import t3.utils.sql.mongo.grammar.SqlParser.UpdateStmtContext;
import t3.utils.sql.mongo.grammar.SqlParser.VacuumStmtContext;
import t3.utils.sql.mongo.grammar.SqlParser.WhereExprContext;

public class SqlToQueryConverter extends BaseVisitor<MongoQuery> {

    /**
     * Field initializers run after the BaseVisitor constructor returns, so every helper visitor
     * gets the sql value set there. Each helper handles one clause type.
     */
    protected TableNameVisitor nameVisitor = new TableNameVisitor(sql);
    protected OrderingVisitor sortVisitor = new OrderingVisitor(sql);
    protected WhereVisitor whereVisitor = new WhereVisitor(sql);
    protected ResultColumnVisitor projectionVisitor = new ResultColumnVisitor(sql);
    protected LimitVisitor limitVisitor = new LimitVisitor(sql);
    protected GroupByVisitor groupByVisitor = new GroupByVisitor(sql);


    public SqlToQueryConverter(String sql) {
        super(sql);
    }


    // helper methods

    protected void applyLimitOffset(MongoQuery mongoQuery, LimitClauseContext limitClause) throws Exception {
        // An absent clause leaves limit and skip as they were, which for a wrapping form means the
        // inner query's values. The validated pair is (limit, offset), and a null part leaves that
        // field unchanged, so LIMIT 10 alone sets limit 10 and keeps skip.
        if (limitClause != null) {
            Pair<Long, Long> res = limitVisitor.validateLimit(limitVisitor.visitLimitClause(limitClause));
            if (res.getFirst() != null) {
                mongoQuery.setLimit(res.getFirst());
            }
            if (res.getSecond() != null) {
                mongoQuery.setSkip(res.getSecond());
            }
        }
    }

    /**
     * A present ORDER BY replaces any sort carried over from an inner query.
     */
    protected void applyOrderBy(MongoQuery mongoQuery, OrderingTermsContext orderingTermList) throws Exception {
        if (orderingTermList != null) {
            // The sort visitor's result must be an object expression or null; it is stored as the
            // query's sort, which toQuery later uses as the sort document.
            mongoQuery.setSort(asObjectExpr(orderingTermList, sortVisitor.visit(orderingTermList), true, "sort"));
        }
    }

    /**
     * The typed helpers differ only in the target class; the what label becomes part of the error
     * message.
     */
    protected ObjectExpr asObjectExpr(ParserRuleContext ctx, Expression expr, boolean nullable, String what) {
        return (ObjectExpr) checkedCast(ctx, expr, ObjectExpr.class, nullable, what);
    }

    protected ValueLiteral asValueLiteral(ParserRuleContext ctx, Expression expr, boolean nullable, String what) {
        return (ValueLiteral) checkedCast(ctx, expr, ValueLiteral.class, nullable, what);
    }

    protected ExpressionList asGroupKeys(ParserRuleContext ctx, Expression expr, boolean nullable, String what) {
        return (ExpressionList) checkedCast(ctx, expr, ExpressionList.class, nullable, what);
    }

    /**
     * Null is allowed only when nullable is true, and then null is returned; otherwise this throws
     * ConversionException "<what> cannot be null". A non-null value of the wrong class throws
     * "<what>: wrong type", e.g. "sort: wrong type" from applyOrderBy.
     */
    protected Expression checkedCast(ParserRuleContext ctx, Expression expr, Class<? extends Expression> klas, boolean nullable, String what) throws SyntaxException {
        if (expr == null) {
            if (nullable) {
                return null;
            }
            throw new ConversionException(this, ctx, what + " cannot be null");
        } else {
            if (klas.isInstance(expr)) {
                return klas.cast(expr);
            }
            throw new ConversionException(this, ctx, what + ": wrong type");
        }
    }


    // query rules


    @Override
    public MongoQuery convertSelect(SelectStmtContext ctx) {
        // The WITH and compound checks run before the try block, so these exceptions leave
        // unwrapped. Only errors raised during conversion go through wrapError.
        if (ctx.withClause() != null) throw new ConversionException(this, ctx,
                "WITH clause not supported");
        if (ctx.selectCore().size() > 1) throw new UnsupportedStatementException(this, ctx,
                "Compound SELECT");

        try {
            // The inner core's query supplies the collection, filter, columns and groupings, while
            // the copy takes this statement's full text and context. A null result from visit
            // makes the copy constructor throw NullPointerException, which the catch below wraps.
            MongoQuery convertedQuery = new MongoQuery(visit(ctx.selectCore(0)), getSourceText(ctx), ctx);

            applyLimitOffset(convertedQuery, ctx.limitClause());
            applyOrderBy(convertedQuery, ctx.orderingTerms());

            return convertedQuery;
        } catch (Exception e) {
            throw wrapError(ctx, e);
        }
    }

    /**
     * Shared by both single-table SELECT forms. from must resolve to a non-null ValueLiteral whose
     * value is a non-empty string. Any failure, including the IllegalArgumentExceptions below, is
     * wrapped through wrapError with ctx.
     */
    private MongoQuery buildQuery(ParserRuleContext ctx, QualifiedTableNameContext from, ResultColumnsContext columns,
                                  GroupByClauseContext groupBy, WhereExprContext where) {
        try {
            MongoQuery convertedQuery = new MongoQuery(getSourceText(ctx), ctx);

            String source = (String) this.asValueLiteral(from, nameVisitor.visit(from), false, "collection name").getValue();
            if (Strings.isNullOrEmpty(source)) {
                throw new IllegalArgumentException("collection name cannot be null or empty");
            }
            convertedQuery.setCollection(source);

            // A null list from the column visitor stands for SELECT *.
            ExpressionList selectedColumns = (ExpressionList) projectionVisitor.visit(columns);

            // column counts SELECT positions from 0, and every selected expression is put into
            // groupingMap under its position. Example: SELECT a, COUNT(b), a gives a→[0, 2] and
            // COUNT(b)→[1].
            int column = 0;
            Multimap<Expression, Integer> groupingMap = ArrayListMultimap.create();

            ExpressionList groupByColumns = groupBy != null ? (ExpressionList) this.groupByVisitor.visit(groupBy) : null;
            ExpressionList selectedKeys = new ExpressionList();
            ObjectExpr projection;
            if (selectedColumns == null) {
                // this is SELECT * FROM x
                if (groupByColumns != null) {
                    // Grouped output is built only from listed columns, so * cannot be combined
                    // with GROUP BY.
                    throw new IllegalArgumentException("cannot SELECT * FROM GROUP BY");
                }
                projection = null;
            } else {
                if (groupByColumns != null) {
                    // projection with GROUP BY
                    List<Expression> projectedFields = new ArrayList<>();
                    List<AggregateFunction> aggregateFunc = new ArrayList<>();

                    // put key expressions into projection
                    for (Expression expr : selectedColumns) {
                        // Matching uses equals, so a selected column counts as a key only if an
                        // equal expression appears in GROUP BY.
                        Optional<Expression> optGroupExpr = groupByColumns.stream().filter((candidate) -> {
                            return candidate.equals(expr);
                        }).findFirst();

                        Expression groupExpr = optGroupExpr.orElse(null);
                        if (groupExpr != null) {
                            // Each key is included in the projection with value 1, and recorded in
                            // selectedKeys for the coverage check below.
                            projectedFields.add(ObjectExpr.fromKeyValue(expr, Literal.fromValue(1)));
                            selectedKeys.addExpression(groupExpr);
                        } else {
                            if (!(expr instanceof AggregateFunction)) {
                                // Any non-key column must be an aggregate. The error quotes an
                                // Identifier by its name and any other expression by toString.
                                String msg = expr instanceof Identifier ? ((Identifier) expr).getIdentifier() : expr.toString();
                                throw new IllegalArgumentException("\"" + msg + "\" is not an aggregate");
                            }
                            aggregateFunc.add((AggregateFunction) expr);
                        }
                        groupingMap.put(expr, column++);
                    }

                    Set<Expression> groupByColumnsSet = groupByColumns.stream().collect(Collectors.toSet());
                    Set<Expression> selectColumnsSet = selectedKeys.stream().collect(Collectors.toSet());
                    // Every selected key already comes from GROUP BY, so this fails only when a
                    // GROUP BY column is missing from SELECT. Example: SELECT a, COUNT(b) ...
                    // GROUP BY a, c fails because c is not selected. Duplicates on either side do
                    // not change the set comparison.
                    if (!selectColumnsSet.equals(groupByColumnsSet)) {
                        throw new IllegalArgumentException("all GROUP BY columns must be present in SELECT clause");
                    }

                    ObjectExpr groupProjection = ObjectExpr.merge(projectedFields);

                    // The GROUP BY list itself, not the matched keys, becomes groupKeys, which
                    // makes MongoQuery.toQuery take the aggregate path. Aggregates keep SELECT
                    // order, repeats included.
                    convertedQuery.setGroupKeysAndAggregates(this.asGroupKeys(groupBy, groupByColumns, false, "group by"), new ExpressionList(aggregateFunc));
                    projection = groupProjection;
                } else {
                    // projection without GROUP BY
                    List<Expression> projectedFields = new ArrayList<>();
                    List<AggregateFunction> aggregateList = new ArrayList<>();

                    // add to projection
                    for (Expression expr : selectedColumns) {
                        if (expr instanceof AggregateFunction) {
                            aggregateList.add((AggregateFunction) expr);
                        } else {
                            projectedFields.add(ObjectExpr.fromKeyValue(expr, Literal.fromValue(1)));
                        }
                        groupingMap.put(expr, column++);
                    }
                    // Without GROUP BY, plain columns and aggregates cannot be mixed, so SELECT a,
                    // COUNT(b) FROM t is rejected here.
                    if (!projectedFields.isEmpty() && !aggregateList.isEmpty()) {
                        throw new IllegalArgumentException("missing GROUP BY clause for a query containing aggregates");
                    }
                    if (!aggregateList.isEmpty()) {
                        // An empty key list, not null, still routes toQuery to the aggregate path,
                        // where an empty _id puts all matched documents into one row. groupBy is
                        // null here and serves only as the error context.
                        convertedQuery.setGroupKeysAndAggregates(this.asGroupKeys(groupBy, new ExpressionList(), false, "group by"), new ExpressionList(aggregateList));
                        // this is SELECT COUNT(*), SUM(x) FROM y
                    }
                    projection = ObjectExpr.merge(projectedFields);
                }
            }
            // Nullable, because SELECT * leaves projection null.
            convertedQuery.setProjection(asObjectExpr(columns, projection, true, "projection"));
            convertedQuery.setGroupings(groupingMap);
            // Without WHERE, the query keeps MongoQuery's default filter.
            if (where != null) {
                // The WHERE condition must convert to an object expression; it is stored through
                // setWhere, which normalizes it and rejects null.
                convertedQuery.setWhere(asObjectExpr(where, whereVisitor.visit(where), false, "query"));
            }
            return convertedQuery;
        } catch (Exception e) {
            throw wrapError(ctx, e);
        }
    }


    @Override
    public MongoQuery convertSelectFromTable(SelectFromTableContext ctx) {
        // JOIN, a missing FROM and DISTINCT are rejected up front with ConversionException,
        // outside any wrapError.
        if (ctx.joinClause() != null) throw new ConversionException(this, ctx,
                "JOIN clause not supported");
        if (ctx.fromKeyword() == null) throw new ConversionException(this, ctx,
                "FROM clause is required");
        if (ctx.distinctKeyword() != null) {
            throw new ConversionException(this, ctx, "DISTINCT not supported");
        }

        return buildQuery(ctx, ctx.qualifiedTableName(), ctx.resultColumns(), ctx.groupByClause(),
                ctx.whereExpr());
    }

    @Override
    public MongoQuery convertSelectFrom(SelectFromContext ctx) {
        try {
            // An outer LIMIT or ORDER BY, when present, replaces the inner value. For example,
            // inner LIMIT 10 inside outer LIMIT 5 ends with limit 5, while an outer query without
            // LIMIT keeps 10.
            MongoQuery convertedQuery = new MongoQuery(visit(ctx.innerSelect()), getSourceText(ctx), ctx);

            applyLimitOffset(convertedQuery, ctx.limitClause());
            applyOrderBy(convertedQuery, ctx.orderingTerms());

            return convertedQuery;
        } catch (Exception e) {
            throw wrapError(ctx, e);
        }
    }

    @Override
    public MongoQuery convertSelectUnion(SelectUnionContext ctx) {
        // Only a union with one part is converted; it is then handled like a plain wrapped SELECT.
        if (ctx.unionPart().size() > 1) throw new UnsupportedStatementException(this, ctx,
                "Compound SELECT");

        try {
            MongoQuery convertedQuery = new MongoQuery(visit(ctx.unionPart(0)), getSourceText(ctx), ctx);

            applyLimitOffset(convertedQuery, ctx.limitClause());
            applyOrderBy(convertedQuery, ctx.orderingTerms());

            return convertedQuery;
        } catch (Exception e) {
            throw wrapError(ctx, e);
        }
    }

    @Override
    public MongoQuery convertSimpleSelect(SimpleSelectContext ctx) {
        if (ctx.joinClause() != null) throw new ConversionException(this, ctx,
                "JOIN clause not supported");
        if (ctx.fromKeyword() == null) throw new ConversionException(this, ctx,
                "missing FROM clause");
        // This form may list several tables, so anything other than exactly one is rejected here.
        if (ctx.qualifiedTableName().size() != 1) throw new ConversionException(this, ctx,
                "Only SELECT from a single table is supported");
        if (ctx.distinctKeyword() != null) {
            throw new ConversionException(this, ctx, "DISTINCT not supported");
        }

        return buildQuery(ctx, ctx.qualifiedTableName(0), ctx.resultColumns(), ctx.groupByClause(),
                ctx.whereExpr());
    }


    // non-query rules

    @Override
    public MongoQuery rejectCompoundSelect(CompoundSelectContext ctx) {
        // Each reject method below throws UnsupportedStatementException, whose message reads
        // "<label> statements are not supported", e.g. "Compound SELECT statements are not
        // supported". If raised while SqlScriptConverter.visitStatement runs this converter, it is
        // caught and recorded as a FailedSqlQuery, so later statements still convert.
        throw new UnsupportedStatementException(this, ctx,
                "Compound SELECT");
    }

    @Override
    public MongoQuery rejectInsert(InsertStmtContext ctx) {
        throw new UnsupportedStatementException(this, ctx,
                "INSERT/REPLACE");
    }

    @Override
    public MongoQuery rejectUpdate(UpdateStmtContext ctx) {
        throw new UnsupportedStatementException(this, ctx,
                "UPDATE");
    }

    /**
     * The limited UPDATE form uses the same label as plain UPDATE, so both report identically.
     */
    @Override
    public MongoQuery rejectUpdate(UpdateLimitedStmtContext ctx) {
        throw new UnsupportedStatementException(this, ctx,
                "UPDATE");
    }


    @Override
    public MongoQuery rejectAlterTable(AlterTableStmtContext ctx) {
        throw new UnsupportedStatementException(this, ctx,
                "ALTER TABLE");
    }

    @Override
    public MongoQuery rejectCreateIndex(CreateIndexStmtContext ctx) {
        throw new UnsupportedStatementException(this, ctx,
                "CREATE INDEX");
    }

    @Override
    public MongoQuery rejectCreateTable(CreateTableStmtContext ctx) {
        throw new UnsupportedStatementException(this, ctx,
                "CREATE TABLE");
    }

    @Override
    public MongoQuery rejectCreateTrigger(CreateTriggerStmtContext ctx) {
        throw new UnsupportedStatementException(this, ctx,
                "CREATE TRIGGER");
    }

    @Override
    public MongoQuery rejectCreateView(CreateViewStmtContext ctx) {
        throw new UnsupportedStatementException(this, ctx,
                "CREATE VIEW");
    }

    @Override
    public MongoQuery rejectDelete(DeleteStmtContext ctx) {
        throw new UnsupportedStatementException(this, ctx,
                "DELETE");
    }

    /**
     * Shares the DELETE label with the unlimited form.
     */
    @Override
    public MongoQuery rejectDelete(DeleteLimitedStmtContext ctx) {
        throw new UnsupportedStatementException(this, ctx,
                "DELETE");
    }

    @Override
    public MongoQuery rejectDropIndex(DropIndexStmtContext ctx) {
        throw new UnsupportedStatementException(this, ctx,
                "DROP INDEX");
    }

    @Override
    public MongoQuery rejectDropTable(DropTableStmtContext ctx) {
        throw new UnsupportedStatementException(this, ctx,
                "DROP TABLE");
    }

    @Override
    public MongoQuery rejectDropTrigger(DropTriggerStmtContext ctx) {
        throw new UnsupportedStatementException(this, ctx,
                "DROP TRIGGER");
    }

    @Override
    public MongoQuery rejectDropView(DropViewStmtContext ctx) {
        throw new UnsupportedStatementException(this, ctx,
                "DROP VIEW");
    }


    @Override
    public MongoQuery rejectReindex(ReindexStmtContext ctx) {
        throw new UnsupportedStatementException(this, ctx,
                "REINDEX");
    }

    @Override
    public MongoQuery rejectRollback(RollbackStmtContext ctx) {
        throw new UnsupportedStatementException(this, ctx,
                "ROLLBACK");
    }

    @Override
    public MongoQuery rejectSavepoint(SavepointStmtContext ctx) {
        throw new UnsupportedStatementException(this, ctx,
                "SAVEPOINT");
    }

    @Override
    public MongoQuery rejectPragma(PragmaStmtContext ctx) {
        throw new UnsupportedStatementException(this, ctx,
                "PRAGMA");
    }

    @Override
    public MongoQuery rejectRelease(ReleaseStmtContext ctx) {
        throw new UnsupportedStatementException(this, ctx,
                "RELEASE");
    }

    @Override
    public MongoQuery rejectVacuum(VacuumStmtContext ctx) {
        throw new UnsupportedStatementException(this, ctx,
                "VACUUM");
    }

    @Override
    public MongoQuery rejectAnalyze(AnalyzeStmtContext ctx) {
        throw new UnsupportedStatementException(this, ctx,
                "ANALYZE");
    }

    @Override
    public MongoQuery rejectCommit(CommitStmtContext ctx) {
        throw new UnsupportedStatementException(this, ctx,
                "COMMIT/END");
    }

    @Override
    public MongoQuery rejectCreateVirtualTable(CreateVirtualTableStmtContext ctx) {
        throw new UnsupportedStatementException(this, ctx,
                "CREATE VIRTUAL TABLE");
    }

    @Override
    public MongoQuery rejectDetach(DetachStmtContext ctx) {
        throw new UnsupportedStatementException(this, ctx,
                "DETACH");
    }

    @Override
    public MongoQuery rejectAttach(AttachStmtContext ctx) {
        throw new UnsupportedStatementException(this, ctx,
                "ATTACH");
    }

    @Override
    public MongoQuery rejectBegin(BeginStmtContext ctx) {
        // No reject method returns normally, so callers of these overrides never receive a
        // MongoQuery from them.
        throw new UnsupportedStatementException(this, ctx,
                "BEGIN");
    }
}
