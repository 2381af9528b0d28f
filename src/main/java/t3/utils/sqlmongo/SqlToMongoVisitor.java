/*
 * Translates ANTLR SQL expression trees into MongoDB filter expressions. Each visitXxx override
 * forwards to a matching translateXxx method, which recurses through visit, and visit casts every
 * result to Expression. Comparisons pass through buildComparison, which moves the field reference
 * to the left by swapping the operands and mirroring the operator. AND and OR become $and and $or
 * over the translated children. Constructs with no MongoDB mapping throw SqlTranslationException
 * tied to their node, and failures while building expressions are passed through wrapError with
 * the node as context.
 */
package t3.utils.sqlmongo;

import com.google.common.collect.ImmutableMap;

import java.util.Collections;
import java.util.stream.Collectors;

import org.antlr.v4.runtime.ParserRuleContext;
import org.antlr.v4.runtime.tree.ParseTree;

import t3.utils.MathUtils;
import t3.utils.ValueUtils;
import t3.utils.sql.mongo.grammar.SqlParser.AndExprContext;
import t3.utils.sql.mongo.grammar.SqlParser.BetweenExprContext;
import t3.utils.sql.mongo.grammar.SqlParser.BindParamExprContext;
import t3.utils.sql.mongo.grammar.SqlParser.CaseExprContext;
import t3.utils.sql.mongo.grammar.SqlParser.CollateExprContext;
import t3.utils.sql.mongo.grammar.SqlParser.ColumnExprContext;
import t3.utils.sql.mongo.grammar.SqlParser.ColumnNameContext;
import t3.utils.sql.mongo.grammar.SqlParser.ComparisonExprContext;
import t3.utils.sql.mongo.grammar.SqlParser.EqualityExprContext;
import t3.utils.sql.mongo.grammar.SqlParser.ExprListContext;
import t3.utils.sql.mongo.grammar.SqlParser.FunctionExprContext;
import t3.utils.sql.mongo.grammar.SqlParser.InExprContext;
import t3.utils.sql.mongo.grammar.SqlParser.IsExprContext;
import t3.utils.sql.mongo.grammar.SqlParser.LikeExprContext;
import t3.utils.sql.mongo.grammar.SqlParser.LiteralExprContext;
import t3.utils.sql.mongo.grammar.SqlParser.LiteralValueContext;
import t3.utils.sql.mongo.grammar.SqlParser.NameContext;
import t3.utils.sql.mongo.grammar.SqlParser.OperationExprContext;
import t3.utils.sql.mongo.grammar.SqlParser.OrExprContext;
import t3.utils.sql.mongo.grammar.SqlParser.ParenExprContext;
import t3.utils.sql.mongo.grammar.SqlParser.RaiseExprContext;
import t3.utils.sql.mongo.grammar.SqlParser.SubqueryExprContext;
import t3.utils.sql.mongo.grammar.SqlParser.UnaryExprContext;

public class SqlToMongoVisitor extends BaseVisitor
{
    /**
     * Maps SQL comparison operator to the corresponding MongoDB string.
     */
    static final ImmutableMap OPERATOR_TO_MONGO = new ImmutableMap.Builder<String, String>()
        .put("=", "$eq")
        .put("==", "$eq")
        .put("!=", "$ne")
        .put("<>", "$ne")
        .put("<", "$lt")
        .put("<=", "$lte")
        .put(">", "$gt")
        .put(">=", "$gte")
        .build();

    /**
     * Maps the reverse of a comparison operator.
     */
    static final ImmutableMap REVERSED_OPERATOR_TO_MONGO = new ImmutableMap.Builder<String, String>()
        .put("$eq", "$eq")
        .put("$ne", "$ne")


        .put("$lt", "$gt")

        .put("$gte", "$lte")
        .put("$gt", "$lt")
        .put("$lte", "$gte")
        .build();

    public SqlToMongoVisitor(String sql) {
        super(sql);
    }

    /**
     * Every node this visitor translates yields an expression.
     */
    @Override
    public Expression visit(ParseTree tree) {
        // A child visit that returns something other than an Expression makes this cast throw
        // ClassCastException.
        return (Expression) super.visit(tree);
    }

    public Expression translateIs(IsExprContext ctx)
    {
        // Without either NOT keyword the operand is compared to a null right-hand side with $eq.
        // Any NOT form uses $ne instead.
        if (ctx.notKeyword() == null && ctx.notNullKeyword() == null) {
            return buildComparison(ctx, ctx.expr(), "$eq", null);
        } else {
            return buildComparison(ctx, ctx.expr(), "$ne", null);
        }
    }

    public Expression translateCase(CaseExprContext ctx)
    {
        throw new SqlTranslationException(this, ctx, "CASE clause not supported");
    }

    /**
     * + and - apply only to numeric literals and are folded now, so -5 becomes the literal -5. NOT
     * gives the operand's negated form, or {$nor: [operand]} where it has none, since MongoDB has
     * no top-level $not. Anything else throws.
     */
    public Expression translateUnary(UnaryExprContext ctx)
    {
        final Expression underlying = visit(ctx.expr());
        if (ctx.unaryOperator() != null)
        {
            final String op = ctx.unaryOperator().getText();

            // Only numeric operands accept + or -. A field or string operand, or another operator
            // on a number, falls through to the throw below.
            if (underlying.getValue() instanceof Number)
            {
                if ("+".equals(op)) {
                    return underlying;
                } else if ("-".equals(op)) {
                    return Literal.fromValue(MathUtils.negate((Number)underlying.getValue()));
                }
            }
            throw new SqlTranslationException(this, ctx, "operator '" + op + "' is not supported in this context");
        }
        else if (ctx.notKeyword() != null)
        {
            // hasChained decides between the $not wrapper and the $nor list. An InCriteria, for
            // instance, carries a chained form.
            if (underlying instanceof Chainable && ((Chainable) underlying).hasChained()) {
                return ObjectExpr.fromOperator("$not", underlying);
            }
            return ObjectExpr.fromOperator("$nor", new ExpressionList(Collections.singletonList(underlying)));
        }
        throw new SqlTranslationException(this, ctx, "Unknown unary operator");
    }

    public Expression translateAnd(AndExprContext ctx)
    {
        // Every child expression of the node goes into a single $and list in source order.
        return ObjectExpr.fromOperator("$and", ctx.expr().stream().map(this::visit).collect(Collectors.toList()));
    }

    public Expression translateBinary(ComparisonExprContext ctx)
    {
        // The second child is the operator token between the two operands, so ">=" gives $gte.
        final String mongoOperator = (String) OPERATOR_TO_MONGO.get(ctx.getChild(1).getText());
        return buildComparison(ctx, ctx.expr(0), mongoOperator, ctx.expr(1));
    }

    public Expression translateLike(LikeExprContext ctx)
    {
        final Expression rightHand = visit(ctx.expr(1));
        // The pattern must be a literal string rather than a field or a number, so no
        // field-to-field matching is produced.
        if (!isStringLiteral(rightHand)) {
            throw new SqlTranslationException(this, ctx.expr(1), "Only string literals supported for LIKE/REGEXP/MATCH clauses");
        }

        Expression escapeExpr = null;
        if (ctx.escapeKeyword() != null) {
            escapeExpr = visit(ctx.expr(2));
            // The ESCAPE text is passed to the pattern builder as given, with no check on its
            // length.
            if (escapeExpr != null && !isStringLiteral(escapeExpr)) {
                throw new SqlTranslationException(this, ctx.expr(2), "Only string literals supported for ESCAPE clauses");
            }
        }

        try
        {
            // Errors raised inside this block, including the MATCH rejection below, go through
            // wrapError with the whole LIKE node.
            final String rightHandStr = rightHand.getValue().toString();

            final String escape = escapeExpr != null ? escapeExpr.getValue().toString() : null;
            PatternLiteral patternExpr;
            // The keyword present on the node selects the pattern dialect, and each builder
            // receives the same optional escape string.
            if (ctx.likeKeyword() != null) {
                patternExpr = PatternLiteral.fromLike(rightHandStr, escape);
            } else if (ctx.matchKeyword() != null) {
                throw new SqlTranslationException(this, ctx, "MATCH clause is not supported");
            } else if (ctx.regexpKeyword() != null) {
                patternExpr = PatternLiteral.fromRegexp(rightHandStr, escape);
            } else if (ctx.globKeyword() != null) {
                patternExpr = PatternLiteral.fromGlob(rightHandStr, escape);
            } else {
                throw new SqlTranslationException(this, ctx, "expression not supported");
            }

            if (ctx.notKeyword() != null) {
                // NOT LIKE gives {field: {$not: pattern}} rather than a $nor wrapper.
                return ObjectExpr.fromKeyValue(visit(ctx.expr(0)), ObjectExpr.fromOperator("$not", patternExpr));
            } else {
                return ObjectExpr.fromKeyValue(visit(ctx.expr(0)), patternExpr);
            }
        }
        catch (Exception ex) { throw wrapError(ctx, ex); }
    }

    public Expression translateEquals(EqualityExprContext ctx)
    {
        // "a IS NOT b" style equality with a NOT keyword uses $ne, and the plain form uses $eq.
        if (ctx.notKeyword() != null) {
            return buildComparison(ctx, ctx.expr(0), "$ne", ctx.expr(1));
        } else {
            return buildComparison(ctx, ctx.expr(0), "$eq", ctx.expr(1));
        }
    }

    public Expression translateParens(ParenExprContext ctx)
    {
        return visit(ctx.expr());
    }

    public Expression translateBindParam(BindParamExprContext ctx)
    {
        throw new SqlTranslationException(this, ctx, "BIND_PARAM clause support not implemented yet");
    }

    public Expression translateOperation(OperationExprContext ctx)
    {
        throw new SqlTranslationException(this, ctx, "OPERATION clause not supported for op '" + ctx.getChild(1) + "'");
    }

    public Expression translateBetween(BetweenExprContext ctx)
    {
        try
        {
            final Expression lower = visit(ctx.expr(1));
            final Expression upper = visit(ctx.expr(2));
            // The bounds are checked before the tested expression is visited, so a field used as a
            // bound fails first.
            if (Literal.isIdentifierExpression(lower)) {
                throw new SqlTranslationException(this, ctx.expr(1), "field references in BETWEEN expressions are not yet supported");
            }
            if (Literal.isIdentifierExpression(upper)) {
                throw new SqlTranslationException(this, ctx.expr(2), "field references in BETWEEN expressions are not yet supported");
            }

            final BetweenExpr expr = new BetweenExpr(visit(ctx.expr(0)), lower, upper);
            if (ctx.notKeyword() == null) {
                return expr;
            } else {
                // NOT BETWEEN returns the negated form that BetweenExpr chains rather than
                // wrapping the expression.
                return expr.getChained();
            }
        }
        catch (Exception ex) { throw wrapError(ctx, ex); }
    }

    public Expression translateSubquery(SubqueryExprContext ctx)
    {
        throw new SqlTranslationException(this, ctx, "Nested SELECT statements not supported here");
    }

    public Expression translateFunction(FunctionExprContext ctx)
    {
        // An aggregate such as COUNT(DISTINCT x) is rejected before its arguments are looked at.
        if (ctx.distinctKeyword() != null) {
            throw new SqlTranslationException(this, ctx, "DISTINCT not supported here");
        }

        Expression args;
        // With no expression list and four children, the call is name, "(", "*", ")", so a single
        // wildcard argument is passed.
        if (ctx.exprList() == null && ctx.getChildCount() == 4) { // '*'
            args = new ExpressionList(Collections.singleton(new WildcardExpr()));
        } else {
            // A call with empty parentheses passes null as its arguments.
            args = ctx.exprList() != null ? visit(ctx.exprList()) : null;
        }

        return callFunction(visit(ctx.functionName()), args);
    }

    public Expression translateCollate(CollateExprContext ctx)
    {
        throw new SqlTranslationException(this, ctx, "COLLATE clause not supported");
    }

    public Expression translateRaise(RaiseExprContext ctx)
    {
        throw new SqlTranslationException(this, ctx, "RAISE clauses not supported");
    }

    public Expression translateIn(InExprContext ctx)
    {
        // Any IN form without a parenthesised expression list is rejected.
        if (ctx.exprList() == null) {
            throw new SqlTranslationException(this, ctx, "expected expression list (alternatives not supported)");
        }

        try
        {
            // A one-item list reaches InCriteria as a plain expression, because translateExprList
            // unwraps it, and InCriteria wraps it again.
            final Expression result = new InCriteria(visit(ctx.expr()), visit(ctx.exprList()));
            if (ctx.notKeyword() == null) {
                return result;
            } else {
                // NOT IN wraps the whole criteria in $not. translateUnary would instead use $not
                // here because InCriteria carries a chained form.
                return ObjectExpr.fromOperator("$not", result);
            }
        }
        catch (Exception ex) { throw wrapError(ctx, ex); }
    }

    public Expression translateLiteral(LiteralExprContext ctx)
    {
        final LiteralValueContext literal = ctx.literalValue();

        if (literal.numericLiteral() != null) {
            // The number is parsed from the literal's source text.
            return Literal.fromValue(ValueUtils.parseNumber(literal.getText()));
        } else if (literal.stringLiteral() != null) {
            // The value is the full source text of the node.
            return Literal.fromValue(ctx.getText());
        } else if (literal.nullKeyword() != null) {
            return NullLiteral.NULL_INSTANCE;
        }

        // All three current-time keywords produce the same parseDate(null) literal.
        if (literal.currentTimeKeyword() != null) {
            return DateLiteral.parseDate(null);
        } else if (literal.currentDateKeyword() != null) {
            return DateLiteral.parseDate(null);
        } else if (literal.currentTimestampKeyword() != null) {
            return DateLiteral.parseDate(null);
        } else if (literal.blobLiteral() != null) {
            throw new SqlTranslationException(this, ctx, "BLOB not supported");
        } else if (literal.booleanLiteral() != null) {
            // Boolean.parseBoolean returns true only for "true" in any letter case, so any other
            // boolean token becomes false.
            return Literal.fromValue(Boolean.parseBoolean(literal.getText()));
        }

        throw new SqlTranslationException(this, ctx, "unsupported literal");
    }

    public Expression translateOr(OrExprContext ctx)
    {
        return ObjectExpr.fromOperator("$or", ctx.expr().stream().map(this::visit).collect(Collectors.toList()));
    }

    public Expression translateAtom(NameContext ctx)
    {
        // Nested names are unwrapped recursively down to an identifier or a bracketed form.
        if (ctx.name() != null) {
            return translateAtom(ctx.name());
        } else if (ctx.identifier() != null) {
            return new Identifier(ctx.getText());
        } else {
            // A name that is neither nested nor a plain identifier is handed to the bracketed
            // parser as raw text.
            return Identifier.ofBracketed(ctx.getText());
        }
    }

    public Expression translateTerm(ColumnExprContext ctx)
    {
        return translateAtom(ctx.name());
    }

    public Expression translateColumn(ColumnNameContext ctx)
    {
        try
        {
            // A nested columnName is translated first and becomes the qualifier of this node's
            // identifier. The cast requires that translation to return an Identifier.
            Identifier q = null;
            if (ctx.columnName() != null) {
                q = (Identifier)translateColumn(ctx.columnName());
            }

            if (q != null && ctx.identifier() != null) {
                // For a node whose nested column is "a" and whose identifier is "b", the result is
                // Identifier("b") qualified by Identifier("a").
                return new Identifier(ctx.identifier().getText(), q);
            } else if (q != null) {
                return q;
            } else if (ctx.identifier() != null) {
                return new Identifier(ctx.identifier().getText());
            } else {
                // With neither a nested column nor an identifier, the node's whole text becomes
                // the identifier.
                return new Identifier(ctx.getText());
            }
        }
        catch (Exception ex) { throw wrapError(ctx, ex); }
    }

    public Expression translateExprList(ExprListContext ctx)
    {
        // A single expression is returned unwrapped, so callers get either one expression or an
        // ExpressionList of two or more.
        if (ctx.expr().size() == 1) {
            return visit(ctx.expr(0));
        }

        return new ExpressionList(ctx.expr().stream().map(this::visit).collect(Collectors.toList()));
    }

    protected Expression callFunction(Expression functionName, Expression args) {
        return FunctionFactory.call(functionName, args);
    }

    protected boolean isStringLiteral(Expression expr)
    {
        // A null expression is not a string literal. A ValueLiteral counts as one unless it marks
        // a field, and any other expression counts only when its value is a String.
        if (expr == null) {
            return false;
        } else if (expr instanceof ValueLiteral) {
            return !((ValueLiteral)expr).isIdentifier();
        } else {
            return expr.getValue() instanceof String;
        }
    }

    protected Expression buildComparison(ParserRuleContext ctx, ParseTree lhs, String op, ParseTree rhs)
    {
        Expression lhsExpr = visit(lhs);
        Expression rhsExpr = rhs != null ? visit(rhs) : null;

        // "5 < age" arrives with the field on the right. It is swapped to lhs age, op $gt and rhs
        // 5, which reads as "age > 5".
        if (Literal.isIdentifierExpression(rhsExpr)) {
            if (Literal.isIdentifierExpression(lhsExpr)) {
                throw new SqlTranslationException(this, ctx, "Expressions referencing more than one field are not yet supported");
            } else {
                // keep the field reference on the left and mirror the operator
                final Expression tmp = rhsExpr;
                rhsExpr = lhsExpr;
                lhsExpr = tmp;
                op = (String) REVERSED_OPERATOR_TO_MONGO.get(op);
            }
        }

        try {
            // Exceptions from building the comparison are wrapped with the comparison node, not
            // with its operands.
            return ObjectExpr.fromComparison(lhsExpr, op, rhsExpr);
        } catch (Exception ex) {
            throw wrapError(ctx, ex);
        }
    }

    /**
     * Each override below only forwards to its translate method, so subclasses can override at
     * either level.
     */
    @Override
    public Object visitAtom(NameContext ctx) {
        return translateAtom(ctx);
    }

    @Override
    public Object visitColumn(ColumnNameContext ctx) {
        return translateColumn(ctx);
    }

    @Override
    public Object visitExprList(ExprListContext ctx) {
        return translateExprList(ctx);
    }

    @Override
    public Object visitLiteral(LiteralExprContext ctx) {
        return translateLiteral(ctx);
    }

    @Override
    public Object visitIn(InExprContext ctx) {
        return translateIn(ctx);
    }

    @Override
    public Object visitRaise(RaiseExprContext ctx) {
        return translateRaise(ctx);
    }

    @Override
    public Object visitCollate(CollateExprContext ctx) {
        return translateCollate(ctx);
    }

    @Override
    public Object visitOr(OrExprContext ctx) {
        return translateOr(ctx);
    }

    @Override
    public Object visitFunction(FunctionExprContext ctx) {
        return translateFunction(ctx);
    }

    @Override
    public Object visitSubquery(SubqueryExprContext ctx) {
        return translateSubquery(ctx);
    }

    @Override
    public Object visitBetween(BetweenExprContext ctx) {
        return translateBetween(ctx);
    }

    @Override
    public Object visitOperation(OperationExprContext ctx) {
        return translateOperation(ctx);
    }

    @Override
    public Object visitBindParam(BindParamExprContext ctx) {
        return translateBindParam(ctx);
    }

    @Override
    public Object visitParens(ParenExprContext ctx) {
        return translateParens(ctx);
    }

    @Override
    public Object visitEquals(EqualityExprContext ctx) {
        return translateEquals(ctx);
    }

    @Override
    public Object visitLike(LikeExprContext ctx) {
        return translateLike(ctx);
    }

    @Override
    public Object visitBinary(ComparisonExprContext ctx) {
        return translateBinary(ctx);
    }

    @Override
    public Object visitAnd(AndExprContext ctx) {
        return translateAnd(ctx);
    }

    @Override
    public Object visitUnary(UnaryExprContext ctx) {
        return translateUnary(ctx);
    }

    @Override
    public Object visitCase(CaseExprContext ctx) {
        return translateCase(ctx);
    }

    @Override
    public Object visitIs(IsExprContext ctx) {
        return translateIs(ctx);
    }

    @Override
    public Object visitTerm(ColumnExprContext ctx) {
        return translateTerm(ctx);
    }
}
