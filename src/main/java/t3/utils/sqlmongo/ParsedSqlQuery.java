/*
 * Base class for one statement taken from a larger SQL script, holding its text and its character
 * range in that script. startIndex is the first character and stopIndex is one past the last.
 * Subclasses turn the statement into a query. Equality and hashing use the text and both bounds
 * but not the explain flag.
 */
package t3.utils.sqlmongo;

import org.antlr.v4.runtime.ParserRuleContext;
import org.antlr.v4.runtime.misc.Interval;

import t3.utils.query.BaseQuery;
import t3.utils.sql.mongo.grammar.SqlParser.ExplainStatementContext;

public abstract class ParsedSqlQuery
{
    protected String queryText;

    protected int startIndex;
    protected int stopIndex;

    protected boolean explain = false;

    public ParsedSqlQuery(String query, ParserRuleContext ctx) {
        this.queryText = query;
        updateRange(ctx);
    }

    public ParsedSqlQuery updateRange(ParserRuleContext ctx)
    {
        // When the start token is missing the range starts at 0, and when the stop token is
        // missing it ends at the text length.
        this.startIndex = ctx.getStart() != null ? ctx.getStart().getStartIndex() : 0;
        this.stopIndex = ctx.getStop() != null ? ctx.getStop().getStopIndex() + 1 : this.queryText.length();
        return this;
    }

    /**
     * Marks the statement as run under EXPLAIN. It then spans the whole EXPLAIN statement, so it is
     * found at a cursor on EXPLAIN and keeps the mark when its text is parsed again.
     */
    public ParsedSqlQuery withExplain(ExplainStatementContext ctx)
    {
        this.explain = true;
        // Interval.of is inclusive, so the text runs from the first character of EXPLAIN through
        // the last character of the statement.
        this.queryText = ctx.getStart().getInputStream().getText(Interval.of(ctx.getStart().getStartIndex(), ctx.getStop().getStopIndex()));
        return updateRange(ctx);
    }

    public boolean containsOffset(final int offset)
    {
        // Both the end position and one past it count as inside. For "SELECT 1" at 0 the last
        // token ends at 7 and stopIndex is 8, so offsets 0 through 9 match.
        return startIndex <= offset && stopIndex + 1 >= offset;
    }

    public boolean isExplain() {
        return explain;
    }

    public String getQueryText() {
        return queryText;
    }

    public int getStartIndex() {
        return startIndex;
    }

    public int getStopIndex() {
        return stopIndex;
    }

    public abstract BaseQuery toQuery();

    @Override
    public boolean equals(Object o)
    {
        if (this == o) return true;
        if (!(o instanceof ParsedSqlQuery)) return false;

        ParsedSqlQuery other = (ParsedSqlQuery)o;
        if (this.startIndex != other.startIndex) return false;
        if (this.stopIndex != other.stopIndex) return false;
        return this.queryText.equals(other.queryText);
    }

    @Override
    public int hashCode()
    {
        // The usual multiplier-31 combination of the same three fields that equals compares.
        int result = queryText.hashCode();
        result = 31 * result + startIndex;
        result = 31 * result + stopIndex;
        return result;
    }

    @Override
    public String toString() {
        return "ParsedSqlQuery{" +
            "queryText='" + queryText + '\'' +
            '}';
    }
}
