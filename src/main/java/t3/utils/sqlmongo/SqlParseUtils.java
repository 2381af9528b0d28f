/*
 * Builds an ANTLR lexer and parser over a SQL string, and prints a parse tree as indented text for
 * inspection.
 */
package t3.utils.sqlmongo;

import com.google.common.base.Strings;

import java.util.ArrayDeque;
import java.util.Deque;

import org.antlr.v4.runtime.ANTLRInputStream;
import org.antlr.v4.runtime.CommonTokenStream;
import org.antlr.v4.runtime.ParserRuleContext;
import org.antlr.v4.runtime.tree.ParseTree;
import org.apache.commons.math3.util.Pair;

import t3.utils.parsing.SqlErrorStrategy;
import t3.utils.sql.mongo.grammar.SqlLexer;
import t3.utils.sql.mongo.grammar.SqlParser;

public class SqlParseUtils {

    /**
     * Create a parser for {@code sql}.
     */
    public static SqlParser parse(String sql) {
        // No handler is installed here, so the parser keeps ANTLR's default error strategy.
        return parse(sql, false);
    }


    /**
     * Create a parser for {@code sql}, optionally with the SQL error handler installed.
     */
    public static SqlParser parse(String sql, boolean installErrorHandler) {
        SqlParser parser = new SqlParser(new CommonTokenStream(
                new SqlLexer(new ANTLRInputStream(sql))));
        if (installErrorHandler) {
            parser.setErrorHandler(new SqlErrorStrategy(sql));
        }
        return parser;
    }


    /**
     * Print constructed parse tree.
     */
    public static void printTree(ParserRuleContext tree) {
        // Walks the tree depth first with an explicit stack instead of recursion. Each entry pairs
        // a node with its depth, and the depth sets how many "|   " prefixes the line gets.
        Deque<Pair<ParseTree, Integer>> stack = new ArrayDeque<>();
        stack.push(new Pair<>(tree, 0));

        while (!stack.isEmpty()) {
            final Pair<ParseTree, Integer> item = stack.pop();
            final ParseTree node = item.getFirst();
            final int level = item.getSecond();

            System.out.println(Strings.repeat("|   ", level) + "`" + node.getText() + "' (" + node.getClass() + ")");

            // Push children in reverse order so they get printed left-to-right
            for (int i = node.getChildCount() - 1; i >= 0; --i) {
                // Example: a root with children A and B prints the root at depth 0, then A with
                // its subtree, then B, each child indented once.
                stack.push(new Pair<>(node.getChild(i), level + 1));
            }
        }

        System.out.println("");
    }
}
