package t3.utils.sqlmongo;

import org.antlr.v4.runtime.ParserRuleContext;

import t3.utils.syntax.SyntaxException;

/**
 * Exception raised while converting a SQL statement.
 */
public class ConversionException extends SyntaxException {

    final SqlToQueryConverter converter;

    /**
     * Exception constructor which takes a descriptive message.
     *
     * @param converter {@link SqlToQueryConverter} that holds the AST
     * @param ctx       source location to attach to the exception
     * @param message   description of the exception
     */
    public ConversionException(SqlToQueryConverter converter, ParserRuleContext ctx, String message) {
        super(converter.sql, ctx, message);
        this.converter = converter;
    }

    /**
     * Exception constructor which takes a descriptive message and cause.
     *
     * @param converter {@link SqlToQueryConverter} that holds the AST
     * @param ctx       source context to attach to the exception
     * @param message   description of the exception
     * @param cause     root cause of the exception
     */
    public ConversionException(SqlToQueryConverter converter, ParserRuleContext ctx, String message, Throwable cause) {
        super(converter.sql, ctx, message, cause);
        this.converter = converter;
    }


    /**
     * Exception constructor which takes a cause.
     *
     * @param converter {@link SqlToQueryConverter} that holds the AST
     * @param ctx       source context to attach to the exception
     * @param cause     source contextual exception
     */
    public ConversionException(SqlToQueryConverter converter, ParserRuleContext ctx, Throwable cause) {
        super(converter.sql, ctx, cause);
        this.converter = converter;
    }

}
