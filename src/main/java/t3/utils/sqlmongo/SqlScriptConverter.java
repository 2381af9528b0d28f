package t3.utils.sqlmongo;

import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.antlr.v4.runtime.tree.ParseTree;

import t3.utils.sql.mongo.grammar.SqlParser.ExplainStatementContext;
import t3.utils.sql.mongo.grammar.SqlParser.StatementBodyContext;
import t3.utils.sql.mongo.grammar.SqlParser.StatementContext;
import t3.utils.sql.mongo.grammar.SqlParser.StatementListContext;
import t3.utils.sql.mongo.grammar.SqlParser.UnexpectedInputContext;

/**
 * Main rules to visit over the antlr syntax tree
 */
public class SqlScriptConverter extends BaseVisitor<List<? extends ParsedSqlQuery>> {

    /**
     * One statement converter per script, shared by every statement in it.
     */
    private SqlToQueryConverter statementConverter;


    public SqlScriptConverter(String sql) {
        super(sql);
        statementConverter = new SqlToQueryConverter(sql);
    }


    // script rules

    /**
     * Return the results of all statements and EXPLAIN statements, sorted by the starting input position
     *
     * @see #visitStatement
     * @see #visitExplain
     */
    @Override
    public List<ParsedSqlQuery> visitStatementList(StatementListContext ctx) {
        // Plain and EXPLAIN statements are collected separately by the grammar, so they are merged
        // and re-sorted by start index to restore source order.
        return Stream.concat(
                ctx.statement().stream().map(this::visitStatement).flatMap(Collection::stream),
                ctx.explainStatement().stream().map(this::visitExplain).flatMap(Collection::stream)
        ).sorted(Comparator.comparing(ParsedSqlQuery::getStartIndex)).collect(Collectors.toList());
    }


    /**
     * Return the flattened results of all child rules
     */
    @Override
    public List<ParsedSqlQuery> visitStatementBody(StatementBodyContext ctx) {
        return ctx.part().stream()
                .map(this::visit)
                .flatMap(Collection::stream)
                .collect(Collectors.toList());
    }

    /**
     * Uses the first result of the inner statement, which visitStatement always wraps as a
     * single-element list.
     */
    @Override
    public List<? extends ParsedSqlQuery> visitExplain(ExplainStatementContext ctx) {
        // Convert the underlying statement and attach the EXPLAIN context to its result.
        return Collections.singletonList(visitStatement(ctx.statement()).get(0).withExplain(ctx));
    }


    @Override
    public List<ParsedSqlQuery> visitStatement(StatementContext ctx) {
        ParsedSqlQuery query;
        try {
            // Any throwable, including errors, is turned into a per-statement FailedSqlQuery, so one
            // bad statement does not stop the rest of the script.
            query = statementConverter.visit(ctx);
        } catch (Throwable e) {
            query = new FailedSqlQuery(getSourceText(ctx), ctx, e);
        }

        // A null visitor result means no conversion rule matched, which is reported as a syntax
        // error or unsupported statement.
        if (query == null) {
            query = new FailedSqlQuery(getSourceText(ctx), ctx,
                    new UnsupportedOperationException("Syntax error or statement not supported:\n\n" +
                            getSourceText(ctx)));
        }
        return Collections.singletonList(query);
    }

    /**
     * Reports unexpected input as a failed statement
     */
    @Override
    public List<FailedSqlQuery> visitUnexpectedInput(UnexpectedInputContext ctx) {
        // The unexpected tokens are joined without separators to reproduce the offending text.
        final String input = String.join("", ctx.UNEXPECTED_CHAR().stream().map(ParseTree::getText).collect(Collectors.toList()));
        return Collections.singletonList(new FailedSqlQuery(getSourceText(ctx), ctx, new RuntimeException("Unexpected character(s): " + input)));
    }
}
