package t3.utils.sqlmongo;

import org.antlr.v4.runtime.ParserRuleContext;

/**
 * Exception that is thrown if a statement type is not supported.
 */
public class UnsupportedStatementException extends ConversionException {

    /**
     * This field hides the one in ConversionException; both hold the same converter.
     */
    final SqlToQueryConverter converter;

    /**
     * Exception constructor which takes a descriptive message.
     *
     * @param converter {@link SqlToQueryConverter} that holds the AST.
     * @param ctx       source context to attach to the exception
     * @param stmt      unsupported statement type
     */
    public UnsupportedStatementException(SqlToQueryConverter converter, ParserRuleContext ctx, String stmt) {
        // The message comes out as, e.g., "UPDATE statements are not supported".
        super(converter, ctx, String.format("%s statements are not supported",
                stmt));
        this.converter = converter;
    }
}
