/*
 * Checks how WHERE pieces (comparisons, IN, BETWEEN, LIKE, AND and OR) render as MongoDB filter
 * JSON, and what wrapping each in a "$not" operator renders as. The helpers build field keys and
 * render through toBasicDBObject().toJson(). Each test compares exact strings, so key order and
 * spacing matter.
 */
package t3.utils.sqlmongo;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

/**
 * The filter documents the WHERE translation builds, and the negations NOT picks from them.
 */
class WhereExpressionTest {

    private static Identifier field(String name) {
        return new Identifier(name);
    }

    private static String json(ObjectExpr expr) {
        return expr.toBasicDBObject().toJson();
    }

    /**
     * The asserts below show the wrapped expression renders as its direct negation, for example
     * $lt 2 becomes $gte 2, not as a literal "$not" key.
     */
    private static String not(ObjectExpr expr) {
        return json(ObjectExpr.fromOperator("$not", expr));
    }

    @Test
    void comparisonsAndTheirNegations() {
        ObjectExpr eq = ObjectExpr.fromComparison(field("a"), "$eq", Literal.fromValue(1));
        assertEquals("{\"a\": 1}", json(eq));
        assertEquals("{\"a\": {\"$ne\": 1}}", not(eq));

        // A quoted SQL string literal loses its quotes: "'x'" renders as "x".
        ObjectExpr ne = ObjectExpr.fromComparison(field("a"), "$ne", Literal.fromValue("'x'"));
        assertEquals("{\"a\": {\"$ne\": \"x\"}}", json(ne));
        assertEquals("{\"a\": \"x\"}", not(ne));

        ObjectExpr lt = ObjectExpr.fromComparison(field("b"), "$lt", Literal.fromValue(2));
        assertEquals("{\"b\": {\"$lt\": 2}}", json(lt));
        assertEquals("{\"b\": {\"$gte\": 2}}", not(lt));

        // Equality with NullLiteral renders as a plain null match, and its negation as $ne null.
        ObjectExpr isNull = ObjectExpr.fromComparison(field("c"), "$eq", NullLiteral.NULL_INSTANCE);
        assertEquals("{\"c\": null}", json(isNull));
        assertEquals("{\"c\": {\"$ne\": null}}", not(isNull));
    }

    @Test
    void inBetweenAndLike() {
        InCriteria in = new InCriteria(field("d"), new ExpressionList(Arrays.asList(Literal.fromValue(1), Literal.fromValue("'x'"))));
        assertEquals("{\"d\": {\"$in\": [1, \"x\"]}}", json(in));
        // Unlike the comparisons, IN negates by nesting its $in inside $not under the same field.
        assertEquals("{\"d\": {\"$not\": {\"$in\": [1, \"x\"]}}}", not(in));

        BetweenExpr between = new BetweenExpr(field("e"), Literal.fromValue(1), Literal.fromValue(5));
        assertEquals("{\"e\": {\"$gte\": 1, \"$lte\": 5}}", json(between));
        // BETWEEN 1 AND 5 negates into an $or of e below 1 and e above 5.
        assertEquals("{\"$or\": [{\"e\": {\"$lt\": 1}}, {\"e\": {\"$gt\": 5}}]}", not(between));

        // The Java text is ab\%_[^x]: the escaped % stays literal, _ becomes ., [^x] is kept, and
        // the pattern is anchored with ^ and $ and given option i.
        ObjectExpr like = ObjectExpr.fromKeyValue(field("n"), PatternLiteral.fromLike("ab\\%_[^x]", null));
        assertEquals("{\"n\": {\"$regex\": \"^ab%.[^x]$\", \"$options\": \"i\"}}", json(like));
        assertFalse(like.hasChained());
    }

    @Test
    void andMergesDistinctKeysOrKeepsTheList() {
        ObjectExpr a = ObjectExpr.fromComparison(field("a"), "$gt", Literal.fromValue(1));
        ObjectExpr b = ObjectExpr.fromComparison(field("b"), "$lt", Literal.fromValue(2));
        ObjectExpr a5 = ObjectExpr.fromComparison(field("a"), "$lt", Literal.fromValue(5));

        assertEquals("{\"a\": {\"$gt\": 1}, \"b\": {\"$lt\": 2}}",
                json(ObjectExpr.normalizeAnd(ObjectExpr.fromOperator("$and", Arrays.asList(a, b)))));
        // Two conditions on key a can't share one document, so normalizeAnd keeps the $and list.
        assertEquals("{\"$and\": [{\"a\": {\"$gt\": 1}}, {\"a\": {\"$lt\": 5}}]}",
                json(ObjectExpr.normalizeAnd(ObjectExpr.fromOperator("$and", Arrays.asList(a, a5)))));
        assertEquals("{\"$or\": [{\"a\": {\"$gt\": 1}}, {\"b\": {\"$lt\": 2}}]}",
                json(ObjectExpr.fromOperator("$or", Arrays.asList(a, b))));
    }

    @Test
    void quotedStringsUnescapeDoubledQuotes() {
        // A doubled quote inside a quoted literal unescapes to one quote, in both quote styles.
        assertEquals("O'Brien", Literal.fromValue("'O''Brien'").getValue());
        assertEquals("say \"hi\"", Literal.fromValue("\"say \"\"hi\"\"\"").getValue());
    }

    @Test
    void keyMustBeAField() {
        IllegalArgumentException e = assertThrows(IllegalArgumentException.class,
                () -> ObjectExpr.fromComparison(Literal.fromValue(5), "$eq", Literal.fromValue(1)));
        // The message gives the rejected key's text and then its type in parentheses.
        assertTrue(e.getMessage().startsWith("invalid key: 5 (INTEGER)"), e.getMessage());
    }
}
