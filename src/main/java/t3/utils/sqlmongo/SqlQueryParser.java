package t3.utils.sqlmongo;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.pmw.tinylog.Logger;

import t3.utils.sql.mongo.exceptions.QueryParseException;
import t3.utils.syntax.SyntaxException;

/**
 * Parses SQL text into statements and finds the statement under a cursor offset.
 */
public class SqlQueryParser
{
    private final String sqlText;
    private final List statements;

    private SqlQueryParser(String sqlText, List statements) {
        this.sqlText = sqlText;
        this.statements = statements;
    }

    /**
     * First pass without bail-out. If it raises a syntax error or finds nothing, the text is
     * parsed again with bail-out. An empty second result throws QueryParseException.
     */
    public static SqlQueryParser parse(String sql) throws QueryParseException
    {
        List queries;
        try {
            queries = parseStatements(sql, false);
        } catch (SyntaxException e) {
            Logger.debug("Parsed without BAILOUT", e);
            queries = new ArrayList();
        }

        if (queries.isEmpty()) {
            queries = parseStatements(sql, true);
            if (queries.isEmpty()) {
                throw new QueryParseException("No SQL statements found or syntax error");
            }
        }

        return new SqlQueryParser(sql, queries);
    }

    private static List parseStatements(String sql, boolean bailOut)
    {
        return (List) SqlParseUtils.parse(sql, bailOut).root().accept(new SqlScriptConverter(sql));
    }

    public ParsedSqlQuery statementAt(int i) throws QueryParseException
    {
        // An offset equal to the text length is accepted, so the cursor may sit at the very end.
        if (i < 0 || i > sqlText.length()) {
            throw new IllegalArgumentException("invalid offset");
        }

        // ideally we should have a hashmap for this to avoid iterating through the entire list
        // The last match wins: a caret just after one statement's ';' may also be the next one's start.
        final ParsedSqlQuery statement = (ParsedSqlQuery) statements.stream().filter(q -> ((ParsedSqlQuery)q).containsOffset(i)).reduce((first, next) -> next).orElse(null);
        if (statement == null) {
            throw new QueryParseException("No SQL statement at cursor.");
        }

        // Refine search to parse the selected chunk with special BAILOUT strategy
        return refineStatement(statement, i);
    }

    /**
     * Only the chosen statement's text is parsed again. Offsets inside it are relative: a
     * statement starting at 40 with the cursor at 45 is searched at 5.
     */
    private ParsedSqlQuery refineStatement(final ParsedSqlQuery statement, final int i) throws QueryParseException
    {
        final int offset = statement.getStartIndex();
        final String subStatement = statement.getQueryText();
        ParsedSqlQuery result = statement;

        try
        {
            final List results = parseStatements(subStatement, true);
            if (results.isEmpty()) {
                throw new QueryParseException("No SQL statement at cursor or syntax error");
            }

            result = (ParsedSqlQuery) results.stream().filter(q -> ((ParsedSqlQuery)q).containsOffset(i - offset)).findFirst().orElse(null);
            if (result == null) {
                throw new QueryParseException("No SQL statement at cursor or syntax error");
            }
        }
        catch (SyntaxException e)
        {
            Logger.debug(e, "STATEMENT:\n\n{0}", result);
            reposition(e, offset);
            throw new QueryParseException(e.getMessage(), e);
        }

        // A statement that could not be converted holds its error at a place in its own text too.
        if (result instanceof FailedSqlQuery && ((FailedSqlQuery) result).getException() instanceof SyntaxException) {
            reposition((SyntaxException) ((FailedSqlQuery) result).getException(), offset);
        }

        // Only ParsedStatement results are prepared; other kinds are returned as they are.
        if (result instanceof ParsedStatement) {
            ((ParsedStatement) result).prepare();
        }
        return result;
    }

    private void reposition(final SyntaxException e, final int offset)
    {
        // Error positions from the reparse are relative to the statement and are moved into
        // the full text. For "SELECT 1;\nSELECT x" with the statement at 10, line = 1 and col
        // = 10 - 9 - 1 = 0. Col is applied only when the error is on the statement's first line.
        if (offset > 0)
        {
            // Reposition error
            final String sqlBefore = sqlText.substring(0, offset);
            final int line = StringUtils.countMatches(sqlBefore, "\n");
            final int col = e.getStartLine() <= 1 ? offset - sqlBefore.lastIndexOf('\n') - 1 : 0;
            e.offsetPosition(line, col);
        }
    }
}
