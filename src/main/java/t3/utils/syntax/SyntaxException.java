package t3.utils.syntax;

import org.antlr.v4.runtime.ParserRuleContext;
import org.antlr.v4.runtime.Token;

/**
 * An error in SQL text, placed at a line and column (both counted from 1) of that text; without a
 * context there is no position.
 */
public class SyntaxException extends RuntimeException {
    private int line;
    private int column;

    public SyntaxException(String sql, ParserRuleContext ctx, String msg) {
        super(msg);
        setPosition(ctx != null ? ctx.getStart() : null);
    }

    public SyntaxException(String sql, ParserRuleContext ctx, String msg, Throwable cause) {
        super(msg, cause);
        setPosition(ctx != null ? ctx.getStart() : null);
    }

    public SyntaxException(String sql, ParserRuleContext ctx, Throwable cause) {
        this(sql, ctx, cause.getMessage(), cause);
    }

    /**
     * Placed at the offending token, as the parser's error strategy reports it.
     */
    public SyntaxException(String sql, String msg, Token token) {
        super(msg);
        setPosition(token);
    }

    /**
     * Places the error at the start of ctx, unless it already has a place: the innermost rule that
     * failed gives the most exact one.
     */
    public void setContext(ParserRuleContext ctx) {
        if (line == 0) {
            setPosition(ctx != null ? ctx.getStart() : null);
        }
    }

    private void setPosition(Token token) {
        line = token != null ? token.getLine() : 0;
        // ANTLR counts characters in a line from 0. A token at character 4 gets column 5.
        column = token != null ? token.getCharPositionInLine() + 1 : 0;
    }

    public int getStartLine() {
        return line;
    }

    /**
     * Moves the position from a statement's own text into the script it was taken from.
     */
    public void offsetPosition(int lines, int cols) {
        // The shift is added to both line and column as given.
        line += lines;
        column += cols;
    }

    @Override
    public String getMessage() {
        if (line == 0) {
            return super.getMessage();
        }
        return String.format("line %d, column %d: %s", line, column, super.getMessage());
    }
}
