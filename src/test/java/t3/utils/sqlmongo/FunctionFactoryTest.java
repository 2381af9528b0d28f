/*
 * Tests the functions that the factory builds from a name identifier and an argument expression.
 * Scalar functions are checked through getValue, and aggregates through the Mongo expression they
 * render. The tests also cover case-insensitive names, DATE parsing on several threads at once,
 * and the messages of rejected calls.
 */
package t3.utils.sqlmongo;

import static org.junit.jupiter.api.Assertions.*;

import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.bson.types.Decimal128;
import org.bson.types.ObjectId;
import org.junit.jupiter.api.Test;

class FunctionFactoryTest {

    private static Object call(String name, Expression argument) {
        return FunctionFactory.call(new Identifier(name), argument).getValue();
    }

    private static AggregateFunction aggregate(String name, Expression argument) {
        return (AggregateFunction) FunctionFactory.call(new Identifier(name), argument);
    }

    @Test
    void objectIdsDatesAndNumbers() throws Exception {
        // Names match in any case, as objectid, DATE and NumberInt show.
        assertEquals(new ObjectId("5f1d7a3b9c8e4a2b1c0d9e8f"), call("objectid", Literal.fromValue("'5f1d7a3b9c8e4a2b1c0d9e8f'")));
        // DATE is compared with a parse in the default time zone. ISODATE honours the offset:
        // 1577934245000 ms is 2020-01-02T03:04:05Z.
        assertEquals(new SimpleDateFormat("yyyy-MM-dd").parse("2020-01-02"), call("DATE", Literal.fromValue("'2020-01-02'")));
        assertEquals(new Date(1577934245000L), call("ISODATE", Literal.fromValue("'2020-01-02T03:04:05.000+0000'")));
        // GETDATE takes no argument and is passed null.
        assertInstanceOf(Date.class, call("GETDATE", null));

        // The decimal keeps its scale of 1.50, NumberInt turns the string '42' into the int 42,
        // and NumberLong turns the int literal 5 into the long 5.
        assertEquals(Decimal128.parse("1.50"), call("NUMBERDECIMAL", Literal.fromValue("'1.50'")));
        assertEquals(42, call("NumberInt", Literal.fromValue("'42'")));
        assertEquals(5L, call("NUMBERLONG", Literal.fromValue(5)));
    }

    @Test
    void datesParseRightOnSeveralThreadsAtOnce() throws Exception {
        // Four tasks parse four different dates at the same time on four threads. Any parsing
        // state shared between threads that mixed up their inputs would fail an assert.
        ExecutorService pool = Executors.newFixedThreadPool(4);
        try {
            for (Future<Boolean> done : pool.invokeAll(List.of(days(1), days(2), days(3), days(4)))) {
                // get rethrows an assertion failure from a task, wrapped in an ExecutionException.
                assertTrue(done.get());
            }
        } finally {
            pool.shutdown();
        }
    }

    private static Callable<Boolean> days(int day) {
        return () -> {
            // Day 1 gives "2020-01-01 10:01". The day and the minute differ in every task, so a
            // result taken from another thread's input would not match.
            Date expected = new SimpleDateFormat("yyyy-MM-dd HH:mm").parse("2020-01-0" + day + " 10:0" + day);
            for (int i = 0; i < 2000; i++) {
                assertEquals(expected, call("DATE", Literal.fromValue("'2020-01-0" + day + " 10:0" + day + "'")));
            }
            return true;
        };
    }

    @Test
    void aggregates() {
        ExpressionList star = new ExpressionList(Collections.singleton(new WildcardExpr()));
        // COUNT(*) becomes a $sum of 1. The other aggregates become their operator applied to the
        // field path with a $ prefix, and a dotted name such as a.b stays one path.
        assertEquals("{\"$sum\": 1}", aggregate("COUNT", star).toMongoExpression().toJson());
        assertEquals("{\"$sum\": \"$n\"}", aggregate("sum", new Identifier("n")).toMongoExpression().toJson());
        assertEquals("{\"$avg\": \"$n\"}", aggregate("AVG", new Identifier("n")).toMongoExpression().toJson());
        assertEquals("{\"$min\": \"$n\"}", aggregate("MIN", new Identifier("n")).toMongoExpression().toJson());
        assertEquals("{\"$max\": \"$a.b\"}", aggregate("MAX", new Identifier("a.b")).toMongoExpression().toJson());
    }

    @Test
    void badCallsAreRejected() {
        // An unknown name is reported upper-cased.
        assertEquals("Unsupported function: FOO",
                assertThrows(IllegalArgumentException.class, () -> call("foo", null)).getMessage());
        // DATE rejects an identifier as its argument, and SUM rejects a literal.
        assertEquals("unsupported argument to a function call",
                assertThrows(IllegalArgumentException.class, () -> call("DATE", new Identifier("d"))).getMessage());
        assertEquals("argument to SUM must be an identifier",
                assertThrows(IllegalArgumentException.class, () -> aggregate("SUM", Literal.fromValue(1))).getMessage());
    }
}
