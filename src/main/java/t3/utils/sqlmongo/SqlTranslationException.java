package t3.utils.sqlmongo;

import org.antlr.v4.runtime.ParserRuleContext;

import t3.utils.syntax.SyntaxException;

/**
 * Syntax error raised during translation, positioned by the offending parse node.
 */
public class SqlTranslationException extends SyntaxException
{
    final SqlToMongoVisitor visitor;

    public SqlTranslationException(SqlToMongoVisitor visitor, ParserRuleContext ctx, String needle) {
        // Every constructor passes the visitor's SQL, so positions refer to the full text being
        // translated.
        super(visitor.sql, ctx, needle);
        this.visitor = visitor;
    }

    public SqlTranslationException(SqlToMongoVisitor visitor, ParserRuleContext ctx, String needle, Throwable reason) {
        super(visitor.sql, ctx, needle, reason);
        this.visitor = visitor;
    }

    public SqlTranslationException(SqlToMongoVisitor visitor, ParserRuleContext ctx, Throwable reason) {
        super(visitor.sql, ctx, reason);
        this.visitor = visitor;
    }
}
