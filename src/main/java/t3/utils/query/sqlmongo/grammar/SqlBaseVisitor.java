/*
 * Sits between ANTLR's generated SqlBaseVisitor, named in full because it shares this simple name,
 * and the translator. Each generated visitX here makes one call and returns that result unchanged.
 * The renamed method, unless overridden, calls visitChildren: ANTLR's AbstractParseTreeVisitor
 * visits the children in order and by default returns the last child's result, or null for a node
 * without children. No state is kept.
 */
package t3.utils.query.sqlmongo.grammar;

import t3.utils.sql.mongo.grammar.SqlParser.*;

/**
 * Visitor base of the SQL translator: each generated visit method hands on to the name the
 * translator overrides (convertX, rejectX, visitXRule, ...), which by default visits the children.
 */
public class SqlBaseVisitor<T> extends t3.utils.sql.mongo.grammar.SqlBaseVisitor<T> {

    // script and statements

    @Override public T visitExplainStatement(ExplainStatementContext ctx) { return visitExplain(ctx); }
    /**
     * A subclass that overrides visitExplainStatement itself bypasses visitExplain; the same holds
     * for every pair below, so the second method of each pair is the one to override.
     */
    public T visitExplain(ExplainStatementContext ctx) { return visitChildren(ctx); }

    @Override public T visitSelectStmt(SelectStmtContext ctx) { return convertSelect(ctx); }
    /**
     * Unoverridden, a select is not converted: the result is that of its last child, or null when
     * it has none.
     */
    public T convertSelect(SelectStmtContext ctx) { return visitChildren(ctx); }

    @Override public T visitSimpleSelect(SimpleSelectContext ctx) { return convertSimpleSelect(ctx); }
    public T convertSimpleSelect(SimpleSelectContext ctx) { return visitChildren(ctx); }

    @Override public T visitSelectFrom(SelectFromContext ctx) { return convertSelectFrom(ctx); }
    public T convertSelectFrom(SelectFromContext ctx) { return visitChildren(ctx); }

    @Override public T visitSelectUnion(SelectUnionContext ctx) { return convertSelectUnion(ctx); }
    public T convertSelectUnion(SelectUnionContext ctx) { return visitChildren(ctx); }

    @Override public T visitSelectFromTable(SelectFromTableContext ctx) { return convertSelectFromTable(ctx); }
    public T convertSelectFromTable(SelectFromTableContext ctx) { return visitChildren(ctx); }

    /**
     * Unoverridden, a compound select is visited like any other node and nothing is refused.
     */
    @Override public T visitCompoundSelect(CompoundSelectContext ctx) { return rejectCompoundSelect(ctx); }
    public T rejectCompoundSelect(CompoundSelectContext ctx) { return visitChildren(ctx); }

    /**
     * The same holds for each rejectX down to rejectVacuum: the children are walked and the last
     * child's result is returned, so any statement to be refused needs its own override.
     */
    @Override public T visitInsertStmt(InsertStmtContext ctx) { return rejectInsert(ctx); }
    public T rejectInsert(InsertStmtContext ctx) { return visitChildren(ctx); }

    @Override public T visitUpdateStmt(UpdateStmtContext ctx) { return rejectUpdate(ctx); }
    public T rejectUpdate(UpdateStmtContext ctx) { return visitChildren(ctx); }

    /**
     * Java picks between the two rejectUpdate overloads by the static type of ctx, so this call
     * reaches the UpdateLimitedStmtContext version below.
     */
    @Override public T visitUpdateLimitedStmt(UpdateLimitedStmtContext ctx) { return rejectUpdate(ctx); }
    /**
     * Overriding only rejectUpdate(UpdateStmtContext) leaves this overload on the default, so both
     * must be overridden for one behaviour.
     */
    public T rejectUpdate(UpdateLimitedStmtContext ctx) { return visitChildren(ctx); }

    @Override public T visitDeleteStmt(DeleteStmtContext ctx) { return rejectDelete(ctx); }
    public T rejectDelete(DeleteStmtContext ctx) { return visitChildren(ctx); }

    /**
     * As with updates, this reaches the DeleteLimitedStmtContext overload; both rejectDelete
     * methods need overriding to treat every delete alike.
     */
    @Override public T visitDeleteLimitedStmt(DeleteLimitedStmtContext ctx) { return rejectDelete(ctx); }
    public T rejectDelete(DeleteLimitedStmtContext ctx) { return visitChildren(ctx); }

    @Override public T visitAlterTableStmt(AlterTableStmtContext ctx) { return rejectAlterTable(ctx); }
    public T rejectAlterTable(AlterTableStmtContext ctx) { return visitChildren(ctx); }

    @Override public T visitAnalyzeStmt(AnalyzeStmtContext ctx) { return rejectAnalyze(ctx); }
    public T rejectAnalyze(AnalyzeStmtContext ctx) { return visitChildren(ctx); }

    @Override public T visitAttachStmt(AttachStmtContext ctx) { return rejectAttach(ctx); }
    public T rejectAttach(AttachStmtContext ctx) { return visitChildren(ctx); }

    @Override public T visitBeginStmt(BeginStmtContext ctx) { return rejectBegin(ctx); }
    public T rejectBegin(BeginStmtContext ctx) { return visitChildren(ctx); }

    @Override public T visitCommitStmt(CommitStmtContext ctx) { return rejectCommit(ctx); }
    public T rejectCommit(CommitStmtContext ctx) { return visitChildren(ctx); }

    @Override public T visitCreateIndexStmt(CreateIndexStmtContext ctx) { return rejectCreateIndex(ctx); }
    public T rejectCreateIndex(CreateIndexStmtContext ctx) { return visitChildren(ctx); }

    @Override public T visitCreateTableStmt(CreateTableStmtContext ctx) { return rejectCreateTable(ctx); }
    public T rejectCreateTable(CreateTableStmtContext ctx) { return visitChildren(ctx); }

    @Override public T visitCreateTriggerStmt(CreateTriggerStmtContext ctx) { return rejectCreateTrigger(ctx); }
    public T rejectCreateTrigger(CreateTriggerStmtContext ctx) { return visitChildren(ctx); }

    @Override public T visitCreateViewStmt(CreateViewStmtContext ctx) { return rejectCreateView(ctx); }
    public T rejectCreateView(CreateViewStmtContext ctx) { return visitChildren(ctx); }

    @Override public T visitCreateVirtualTableStmt(CreateVirtualTableStmtContext ctx) { return rejectCreateVirtualTable(ctx); }
    public T rejectCreateVirtualTable(CreateVirtualTableStmtContext ctx) { return visitChildren(ctx); }

    @Override public T visitDetachStmt(DetachStmtContext ctx) { return rejectDetach(ctx); }
    public T rejectDetach(DetachStmtContext ctx) { return visitChildren(ctx); }

    @Override public T visitDropIndexStmt(DropIndexStmtContext ctx) { return rejectDropIndex(ctx); }
    public T rejectDropIndex(DropIndexStmtContext ctx) { return visitChildren(ctx); }

    @Override public T visitDropTableStmt(DropTableStmtContext ctx) { return rejectDropTable(ctx); }
    public T rejectDropTable(DropTableStmtContext ctx) { return visitChildren(ctx); }

    @Override public T visitDropTriggerStmt(DropTriggerStmtContext ctx) { return rejectDropTrigger(ctx); }
    public T rejectDropTrigger(DropTriggerStmtContext ctx) { return visitChildren(ctx); }

    @Override public T visitDropViewStmt(DropViewStmtContext ctx) { return rejectDropView(ctx); }
    public T rejectDropView(DropViewStmtContext ctx) { return visitChildren(ctx); }

    @Override public T visitPragmaStmt(PragmaStmtContext ctx) { return rejectPragma(ctx); }
    public T rejectPragma(PragmaStmtContext ctx) { return visitChildren(ctx); }

    @Override public T visitReindexStmt(ReindexStmtContext ctx) { return rejectReindex(ctx); }
    public T rejectReindex(ReindexStmtContext ctx) { return visitChildren(ctx); }

    @Override public T visitReleaseStmt(ReleaseStmtContext ctx) { return rejectRelease(ctx); }
    public T rejectRelease(ReleaseStmtContext ctx) { return visitChildren(ctx); }

    @Override public T visitRollbackStmt(RollbackStmtContext ctx) { return rejectRollback(ctx); }
    public T rejectRollback(RollbackStmtContext ctx) { return visitChildren(ctx); }

    @Override public T visitSavepointStmt(SavepointStmtContext ctx) { return rejectSavepoint(ctx); }
    public T rejectSavepoint(SavepointStmtContext ctx) { return visitChildren(ctx); }

    @Override public T visitVacuumStmt(VacuumStmtContext ctx) { return rejectVacuum(ctx); }
    public T rejectVacuum(VacuumStmtContext ctx) { return visitChildren(ctx); }

    /**
     * The Rule-suffixed hooks differ from the generated names only by that suffix; overriding the
     * name without it replaces the dispatch here and skips the hook.
     */
    @Override public T visitUnsupported(UnsupportedContext ctx) { return visitUnsupportedRule(ctx); }
    public T visitUnsupportedRule(UnsupportedContext ctx) { return visitChildren(ctx); }

    // clauses

    @Override public T visitGroupByClause(GroupByClauseContext ctx) { return visitGroupByClauseRule(ctx); }
    /**
     * A hook that returns without calling visitChildren stops the walk below its node, so hooks
     * further down run only if every hook above them visits on.
     */
    public T visitGroupByClauseRule(GroupByClauseContext ctx) { return visitChildren(ctx); }

    @Override public T visitGroupByColumn(GroupByColumnContext ctx) { return visitGroupByColumnRule(ctx); }
    public T visitGroupByColumnRule(GroupByColumnContext ctx) { return visitChildren(ctx); }

    @Override public T visitLimitClause(LimitClauseContext ctx) { return visitLimitRule(ctx); }
    /**
     * Hook names don't always follow context names: LimitClause goes to visitLimitRule,
     * OrderingTerms to visitOrderingListRule and WhereExpr to visitWhereRule.
     */
    public T visitLimitRule(LimitClauseContext ctx) { return visitChildren(ctx); }

    @Override public T visitOrderingTerms(OrderingTermsContext ctx) { return visitOrderingListRule(ctx); }
    public T visitOrderingListRule(OrderingTermsContext ctx) { return visitChildren(ctx); }

    @Override public T visitOrderingTerm(OrderingTermContext ctx) { return visitOrderingTermRule(ctx); }
    public T visitOrderingTermRule(OrderingTermContext ctx) { return visitChildren(ctx); }

    @Override public T visitWhereExpr(WhereExprContext ctx) { return visitWhereRule(ctx); }
    public T visitWhereRule(WhereExprContext ctx) { return visitChildren(ctx); }

    @Override public T visitQualifiedTableName(QualifiedTableNameContext ctx) { return visitQualifiedTableNameRule(ctx); }
    public T visitQualifiedTableNameRule(QualifiedTableNameContext ctx) { return visitChildren(ctx); }

    @Override public T visitResultColumn(ResultColumnContext ctx) { return visitResultColumnRule(ctx); }
    public T visitResultColumnRule(ResultColumnContext ctx) { return visitChildren(ctx); }

    @Override public T visitResultColumns(ResultColumnsContext ctx) { return visitResultColumnsRule(ctx); }
    /**
     * The default keeps only the last child's result, so results of earlier children are dropped
     * unless this hook is overridden.
     */
    public T visitResultColumnsRule(ResultColumnsContext ctx) { return visitChildren(ctx); }

    // expressions

    @Override public T visitName(NameContext ctx) { return visitAtom(ctx); }
    /**
     * Here too names differ: NameContext goes to visitAtom, ColumnNameContext to visitColumn and
     * ColumnExprContext to visitTerm, so find a rule's hook by its parameter type.
     */
    public T visitAtom(NameContext ctx) { return visitChildren(ctx); }

    @Override public T visitColumnName(ColumnNameContext ctx) { return visitColumn(ctx); }
    public T visitColumn(ColumnNameContext ctx) { return visitChildren(ctx); }

    @Override public T visitLiteralExpr(LiteralExprContext ctx) { return visitLiteral(ctx); }
    public T visitLiteral(LiteralExprContext ctx) { return visitChildren(ctx); }

    @Override public T visitBindParamExpr(BindParamExprContext ctx) { return visitBindParam(ctx); }
    /**
     * If every child is a token, each visitTerminal returns the default result null, so this hook
     * then returns null.
     */
    public T visitBindParam(BindParamExprContext ctx) { return visitChildren(ctx); }

    @Override public T visitColumnExpr(ColumnExprContext ctx) { return visitTerm(ctx); }
    public T visitTerm(ColumnExprContext ctx) { return visitChildren(ctx); }

    @Override public T visitUnaryExpr(UnaryExprContext ctx) { return visitUnary(ctx); }
    public T visitUnary(UnaryExprContext ctx) { return visitChildren(ctx); }

    @Override public T visitOperationExpr(OperationExprContext ctx) { return visitOperation(ctx); }
    public T visitOperation(OperationExprContext ctx) { return visitChildren(ctx); }

    @Override public T visitComparisonExpr(ComparisonExprContext ctx) { return visitBinary(ctx); }
    /**
     * Only comparison nodes come here; equality, IS, LIKE, BETWEEN and IN nodes each have their
     * own hook below and stay on the default if only visitBinary is overridden.
     */
    public T visitBinary(ComparisonExprContext ctx) { return visitChildren(ctx); }

    @Override public T visitEqualityExpr(EqualityExprContext ctx) { return visitEquals(ctx); }
    public T visitEquals(EqualityExprContext ctx) { return visitChildren(ctx); }

    @Override public T visitIsExpr(IsExprContext ctx) { return visitIs(ctx); }
    public T visitIs(IsExprContext ctx) { return visitChildren(ctx); }

    @Override public T visitLikeExpr(LikeExprContext ctx) { return visitLike(ctx); }
    public T visitLike(LikeExprContext ctx) { return visitChildren(ctx); }

    @Override public T visitBetweenExpr(BetweenExprContext ctx) { return visitBetween(ctx); }
    public T visitBetween(BetweenExprContext ctx) { return visitChildren(ctx); }

    @Override public T visitInExpr(InExprContext ctx) { return visitIn(ctx); }
    public T visitIn(InExprContext ctx) { return visitChildren(ctx); }

    @Override public T visitAndExpr(AndExprContext ctx) { return visitAnd(ctx); }
    /**
     * By default the results of every child but the last are dropped for AND and OR nodes alike.
     */
    public T visitAnd(AndExprContext ctx) { return visitChildren(ctx); }

    @Override public T visitOrExpr(OrExprContext ctx) { return visitOr(ctx); }
    public T visitOr(OrExprContext ctx) { return visitChildren(ctx); }

    @Override public T visitFunctionExpr(FunctionExprContext ctx) { return visitFunction(ctx); }
    public T visitFunction(FunctionExprContext ctx) { return visitChildren(ctx); }

    @Override public T visitParenExpr(ParenExprContext ctx) { return visitParens(ctx); }
    public T visitParens(ParenExprContext ctx) { return visitChildren(ctx); }

    @Override public T visitCollateExpr(CollateExprContext ctx) { return visitCollate(ctx); }
    public T visitCollate(CollateExprContext ctx) { return visitChildren(ctx); }

    @Override public T visitSubqueryExpr(SubqueryExprContext ctx) { return visitSubquery(ctx); }
    /**
     * Nodes below a subquery go through the same hooks as at top level, so any select context
     * nested here reaches convertSelect unless visitSubquery stops the walk.
     */
    public T visitSubquery(SubqueryExprContext ctx) { return visitChildren(ctx); }

    @Override public T visitCaseExpr(CaseExprContext ctx) { return visitCase(ctx); }
    public T visitCase(CaseExprContext ctx) { return visitChildren(ctx); }

    @Override public T visitRaiseExpr(RaiseExprContext ctx) { return visitRaise(ctx); }
    /**
     * Like every other hook, visitRaise returns the last child's result unless a subclass
     * overrides it.
     */
    public T visitRaise(RaiseExprContext ctx) { return visitChildren(ctx); }
}
