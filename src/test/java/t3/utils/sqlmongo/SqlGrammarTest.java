/*
 * Tests the SQL grammar through its parse tree. They check the statement kinds in a script, how
 * operators bind, the three operands of LIKE with ESCAPE, and the message of a syntax error, which
 * gives its line and column.
 */
package t3.utils.sqlmongo;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

import t3.utils.sql.mongo.grammar.SqlParser.*;
import t3.utils.syntax.SyntaxException;

class SqlGrammarTest {

    private static StatementListContext statements(String sql) {
        // The statements come from the path root, statementBody, first part, then statementList,
        // with the parse called with true.
        return SqlParseUtils.parse(sql, true).root().statementBody().part(0).statementList();
    }

    private static ExprContext where(String sql) {
        return ((SimpleSelectContext) statements(sql).statement(0).selectStmt().selectCore(0)).whereExpr().expr();
    }

    @Test
    void scriptSplitsIntoStatementsOfTheirKind() {
        // Explain statements are listed apart from plain ones. After the empty statement from ;;,
        // create table is therefore statement 2.
        StatementListContext list = statements("select * from t; DELETE FROM t WHERE a = 1 LIMIT 2;\n"
                + "EXPLAIN QUERY PLAN SELECT a FROM t UNION SELECT b FROM u;; create table x (a int)");
        assertNotNull(list.statement(0).selectStmt());
        assertNotNull(list.statement(1).deleteLimitedStmt());
        assertNotNull(list.statement(2).createTableStmt());
        // UNION makes the explained statement a compound select.
        assertNotNull(list.explainStatement(0).statement().compoundSelect());
    }

    @Test
    void operatorsBindAsInSql() {
        // the first AND after BETWEEN is the BETWEEN's, NOT takes the comparison, AND binds before OR
        OrExprContext or = (OrExprContext) where("SELECT * FROM t WHERE x BETWEEN 1 AND 5 AND NOT y LIKE 'a%' OR z = 1");
        AndExprContext and = (AndExprContext) or.expr(0);
        // getText joins the tokens without their whitespace.
        assertEquals("xBETWEEN1AND5", and.expr(0).getText());
        assertInstanceOf(LikeExprContext.class, ((UnaryExprContext) and.expr(1)).expr());
        assertInstanceOf(ComparisonExprContext.class, or.expr(1));

        // The three sub-expressions of LIKE are the operand, the pattern and the escape.
        LikeExprContext like = (LikeExprContext) where("SELECT * FROM t WHERE a.b LIKE 'x!%' ESCAPE '!'");
        assertEquals("a.b", like.expr(0).getText());
        assertEquals("'x!%'", like.expr(1).getText());
        assertEquals("'!'", like.expr(2).getText());
    }

    @Test
    void syntaxErrorStopsAtTheOffendingToken() {
        SyntaxException e = assertThrows(SyntaxException.class,
                () -> SqlParseUtils.parse("SELECT *\n  FROM WHERE x = 1", true).root());
        // Columns count from 1, so two spaces, FROM and a space put WHERE at column 8.
        assertEquals("line 2, column 8: syntax error at 'WHERE'", e.getMessage());
    }
}
