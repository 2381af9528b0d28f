/*
 * Syntax error raised while translating SQL into a MongoDB expression. It is located by the
 * failing parse node within the visitor's SQL text and keeps the visitor that raised it. The
 * constructors take a message, a message with a cause, or a cause alone.
 */
package t3.utils.sqlmongo;

import org.antlr.v4.runtime.ParserRuleContext;

import t3.utils.syntax.SyntaxException;

public class SqlTranslationException extends SyntaxException
{
    final SqlToMongoVisitor visitor;

    public SqlTranslationException(SqlToMongoVisitor visitor, ParserRuleContext ctx, String message) {
        super(visitor.sql, ctx, message);
        this.visitor = visitor;
    }

    public SqlTranslationException(SqlToMongoVisitor visitor, ParserRuleContext ctx, String message, Throwable cause) {
        super(visitor.sql, ctx, message, cause);
        this.visitor = visitor;
    }

    public SqlTranslationException(SqlToMongoVisitor visitor, ParserRuleContext ctx, Throwable cause) {
        super(visitor.sql, ctx, cause);
        this.visitor = visitor;
    }
}
