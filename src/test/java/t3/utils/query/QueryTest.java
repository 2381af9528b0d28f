/*
 * Tests for query objects run against an in-memory MongoDB server bound to a local port. The
 * server is seeded with 20 items whose _id and n go from 0 to 19, whose kind alternates between
 * even and odd, and whose x is "v" plus n. The tests cover find chains, chains built from shell
 * method calls, aggregate pipelines with counting, sizing, paging and retry after a failed read,
 * and the key order of the document view. The server, client and connection are static and shared
 * by every test; stop closes the client before shutting the server down.
 */
package t3.utils.query;

import static org.junit.jupiter.api.Assertions.*;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.mongodb.BasicDBObject;
import com.mongodb.Cursor;
import com.mongodb.DBCollection;
import com.mongodb.DBObject;
import com.mongodb.MongoClient;
import com.mongodb.MongoException;
import com.mongodb.ServerAddress;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;
import t3.utils.connman.Connection;
import t3.utils.json.ParseException;

class QueryTest {
    static MongoServer server;
    static MongoClient client;
    static Connection connection;

    @BeforeAll
    static void start() {
        server = new MongoServer(new MemoryBackend());
        InetSocketAddress address = server.bind();
        client = new MongoClient(new ServerAddress(address));
        // Queries receive this connection either through their constructor or later through
        // assignConnection.
        connection = new Connection(null, client);
        DBCollection items = client.getDB("test").getCollection("items");
        for (int i = 0; i < 20; i++) {
            items.insert(new BasicDBObject("_id", i).append("n", i).append("kind", i % 2 == 0 ? "even" : "odd").append("x", "v" + i));
        }
    }

    @AfterAll
    static void stop() {
        client.close();
        server.shutdownNow();
    }

    /**
     * read drains the cursor, so calling it after next() yields only what remains.
     */
    private static List<Object> read(Cursor cursor, String key) {
        List<Object> values = new ArrayList<>();
        while (cursor.hasNext()) {
            values.add(cursor.next().get(key));
        }
        return values;
    }

    @Test
    void findAppliesFilterProjectionSortSkipAndLimit() throws Exception {
        FindQuery query = new FindQuery(connection, "test", "items").findJson("{kind: 'even'}", "{n: 1}").sortJson("{n: -1}").skip(2).limit(3);
        // getCount counts all 10 even items regardless of skip and limit. getSize counts the page
        // itself: evens sorted descending are 18, 16, 14, 12, 10, and skipping 2 then taking 3
        // gives 14, 12, 10.
        assertEquals(10, query.getCount());
        assertEquals(3, query.getSize());
        DBObject first = query.next();
        // The projection {n: 1} still returns _id, and _id comes first.
        assertEquals(List.of("_id", "n"), new ArrayList<>(first.keySet()));
        assertEquals(14, first.get("n"));
        assertEquals(List.of(12, 10), read(query, "n"));

        // a page overrides the chain's skip and limit
        query.setPage(6, 2);
        // Page 6,2 over 18, 16, 14, 12, 10, 8, 6, 4 skips six documents and takes two, giving 6
        // and 4.
        assertEquals(List.of(6, 4), read(query, "n"));
    }

    @Test
    void chainsFromTheShellKeepTheirRules() {
        // no find in front: an implicit find() is added
        FindQuery sorted = new FindQuery("test", "items", new MethodCallChain(new ShellMethodCall("sort", new BasicDBObject("n", -1)), new ShellMethodCall("limit", 2)));
        sorted.assignConnection(connection);
        // Sorting by n descending with limit 2 gives 19 and 18.
        assertEquals(List.of(19, 18), read(sorted, "n"));

        FindOneQuery one = new FindOneQuery("test", "items", new MethodCallChain(new ShellMethodCall("find", new BasicDBObject("kind", "odd")), new ShellMethodCall("sort", new BasicDBObject("n", -1))));
        one.assignConnection(connection);
        // A findOne sorted by n descending yields only the highest odd n, and adding a limit to it
        // is rejected.
        assertEquals(List.of(19), read(one, "n"));
        assertThrows(IllegalArgumentException.class, () -> one.limit(2));

        FindQuery bad = new FindQuery(connection, "test", "items").addFind(null, null);
        // A count call after find makes the chain unreadable. The error surfaces only when reading
        // starts, not when the call is added.
        bad.addCallWithArgs("count");
        assertThrows(IllegalArgumentException.class, bad::hasNext);
        // An unterminated JSON filter fails at parse time with the JSON parser's exception.
        assertThrows(ParseException.class, () -> new FindQuery(connection, "test", "items").filterJson("{kind: "));
    }

    @Test
    void aggregateGroupsSortsAndPages() {
        AggregateQuery query = new AggregateQuery(connection, "test", "items")
            .withMatch(new BasicDBObject("n", new BasicDBObject("$lt", 12)))
            .withGroup(new BasicDBObject("_id", new BasicDBObject("$mod", List.of("$n", 4))).append("total", new BasicDBObject("$sum", "$n")))
            .withSort(new BasicDBObject("_id", 1));
        // counted before anything was read
        assertEquals(4, query.getCount());
        // The match n < 12 keeps 0 to 11, and grouping by n mod 4 gives totals 0+4+8=12, 1+5+9=15,
        // 2+6+10=18 and 3+7+11=21, sorted by key.
        assertEquals(List.of(12, 15, 18, 21), read(query, "total"));
        query.setPage(1, 2);
        // Page 1,2 skips key 0 and returns keys 1 and 2, which come back as doubles as the assert
        // expects.
        assertEquals(List.of(1.0, 2.0), read(query, "_id"));

        AggregateQuery skipped = new AggregateQuery(connection, "test", "items")
            .withGroup(new BasicDBObject("_id", "$kind")).withSort(new BasicDBObject("_id", 1)).withSkip(1).withLimit(5);
        // Grouping by kind yields even and odd. Skip 1 leaves only odd, and limit 5 does not cut
        // further, so the size is 1.
        assertEquals(1, skipped.getSize());
        assertEquals(List.of("odd"), read(skipped, "_id"));

        // a read that fails caches nothing, so a later read fetches again
        DBCollection rates = client.getDB("test").getCollection("rates");
        rates.insert(new BasicDBObject("_id", 1).append("d", 0));
        AggregateQuery divided = new AggregateQuery(connection, "test", "rates")
            .withProject(new BasicDBObject("r", new BasicDBObject("$divide", List.of(6, "$d"))));
        // With d equal to 0 the server rejects the division. After d is set to 2, the same query
        // object reads 6 / 2 = 3.0.
        assertThrows(MongoException.class, divided::hasNext);
        rates.update(new BasicDBObject("_id", 1), new BasicDBObject("$set", new BasicDBObject("d", 2)));
        assertEquals(List.of(3.0), read(divided, "r"));
    }

    @Test
    void documentViewListsIdOnceAndFirst() {
        // The projection lists x, _id, n in that order, yet the view puts _id first and keeps the
        // remaining keys in their given order.
        FindQuery query = new FindQuery(connection, "test", "items").addFind(new BasicDBObject(), new BasicDBObject("x", 1).append("_id", 1).append("n", 1));
        List<Object> keys = new ArrayList<>();
        query.toDocumentView().getKeys(query.next()).forEach(keys::add);
        assertEquals(List.of("_id", "x", "n"), keys);
    }
}
