/*
 * ANTLR error strategy that turns the first recognition error into a SyntaxException carrying the
 * full SQL text and the token where parsing failed. Every recovery path ends in reportError, which
 * always throws, so the parse never continues past an error.
 */
package t3.utils.parsing;

import org.antlr.v4.runtime.DefaultErrorStrategy;
import org.antlr.v4.runtime.InputMismatchException;
import org.antlr.v4.runtime.NoViableAltException;
import org.antlr.v4.runtime.Parser;
import org.antlr.v4.runtime.RecognitionException;
import org.antlr.v4.runtime.Token;

import t3.utils.syntax.SyntaxException;

/**
 * Bail-out strategy: the first syntax error stops the parse with a SyntaxException placed at the
 * offending token.
 */
public class SqlErrorStrategy extends DefaultErrorStrategy {
    private final String sql;

    public SqlErrorStrategy(String sql) {
        this.sql = sql;
    }

    @Override
    public void reportError(Parser recognizer, RecognitionException e) {
        // Some recognition exceptions carry no offending token; the parser's current token stands
        // in so the exception always has a position.
        final Token token = e.getOffendingToken() != null ? e.getOffendingToken() : recognizer.getCurrentToken();
        String message;
        if (e instanceof NoViableAltException) {
            message = "syntax error at " + getTokenErrorDisplay(token);
        } else if (e instanceof InputMismatchException) {
            // With input "SELECT FROM t", the result reads like "mismatched input 'FROM' expecting
            // {...}", since getTokenErrorDisplay quotes the token text.
            message = "mismatched input " + getTokenErrorDisplay(token) + " expecting "
                    + e.getExpectedTokens().toString(recognizer.getVocabulary());
        } else {
            message = "syntax error at " + getTokenErrorDisplay(token) + ": " + e.getMessage();
        }
        // Throwing here rather than recording the error is what stops the parse; generated rule
        // code calls reportError before recover, so recover is not reached after such a throw.
        throw new SyntaxException(sql, message, token);
    }

    @Override
    public void recover(Parser recognizer, RecognitionException e) {
        reportError(recognizer, e);
    }

    @Override
    public Token recoverInline(Parser recognizer) {
        // The exception built here takes the parser's current token as the offender; the return is
        // never reached because reportError throws.
        reportError(recognizer, new InputMismatchException(recognizer));
        return null;
    }

    /**
     * Left empty so the parser skips no tokens before rules and loops; errors surface only where
     * matching fails.
     */
    @Override
    public void sync(Parser recognizer) {
    }
}
