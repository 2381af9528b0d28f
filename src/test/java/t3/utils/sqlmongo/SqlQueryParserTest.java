/*
 * Tests that turn SQL into Mongo queries and run them against an in-memory server seeded with five
 * people and one fs.files document. The query helper parses the SQL and takes the statement at
 * caret 0. run also sets the database, assigns a connection, reads every document and closes the
 * query. ids wraps a WHERE clause and returns the matching ids in _id order. error expects a
 * failed statement and returns the message it rethrows. The server and client are static and
 * shared by every test.
 */
package t3.utils.sqlmongo;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import org.bson.types.ObjectId;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.mongodb.BasicDBObject;
import com.mongodb.DBCollection;
import com.mongodb.DBObject;
import com.mongodb.MongoClient;
import com.mongodb.ServerAddress;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;
import t3.utils.connman.Connection;
import t3.utils.query.BaseQuery;
import t3.utils.sql.mongo.exceptions.QueryParseException;

/**
 * Through SqlQueryParser.parse(sql).statementAt(caret) and toQuery(), run on a server. MongoQuery's
 * getWhere() is the WHERE filter, getProjection() the column projection, getSort() the sort.
 */
class SqlQueryParserTest {
    static MongoServer server;
    static MongoClient client;
    /**
     * Only Ann's document stores this id, in ref.
     */
    static final ObjectId REF = new ObjectId("5f1d7a3b9c8e4a2b1c0d9e8f");

    @BeforeAll
    static void start() {
        server = new MongoServer(new MemoryBackend());
        client = new MongoClient(new ServerAddress(server.bind()));
        DBCollection people = client.getDB("test").getCollection("people");
        // Ann and Bob joined one second apart in January 2020, Cid in 2017, and the others have no
        // joined field. Only O'Brien has a nick.
        people.insert(person(1, "Ann", "Oslo", 30).append("joined", new Date(1577934245000L)).append("ref", REF));
        people.insert(person(2, "Bob", "Rome", 25).append("joined", new Date(1577934246000L)));
        people.insert(person(3, "O'Brien", "Oslo", 41).append("nick", "Ob"));
        people.insert(person(4, "Cid", "Paris", 35).append("joined", new Date(1500000000000L)));
        people.insert(person(5, "abe", "Rome", 19));
        // This document covers a dotted collection name and a nested field b.c.
        client.getDB("test").getCollection("fs.files").insert(new BasicDBObject("_id", 1).append("a", 1).append("b", new BasicDBObject("c", 2)));
    }

    @AfterAll
    static void stop() {
        client.close();
        server.shutdownNow();
    }

    private static BasicDBObject person(int id, String name, String city, int age) {
        return new BasicDBObject("_id", id).append("name", name).append("city", city).append("age", age);
    }

    private static MongoQuery query(String sql) throws QueryParseException {
        return (MongoQuery) SqlQueryParser.parse(sql).statementAt(0);
    }

    private static List<DBObject> run(String sql) throws QueryParseException {
        BaseQuery query = query(sql).toQuery();
        // The SQL names no database, so it is set before running.
        query.setDatabaseName("test");
        query.assignConnection(new Connection(null, client));
        List<DBObject> documents = new ArrayList<>();
        while (query.hasNext()) {
            documents.add(query.next());
        }
        query.close();
        return documents;
    }

    private static List<Object> ids(String where) throws QueryParseException {
        return run("SELECT * FROM people WHERE " + where + " ORDER BY _id").stream().map(d -> d.get("_id")).collect(Collectors.toList());
    }

    private static String error(String sql, int caret) throws QueryParseException {
        ParsedSqlQuery statement = SqlQueryParser.parse(sql).statementAt(caret);
        // Statements such as DELETE do not throw from statementAt; they come back as a
        // FailedSqlQuery whose rethrow raises the error. A syntax error, by contrast, is thrown by
        // statementAt itself.
        return assertThrows(QueryParseException.class, ((FailedSqlQuery) statement)::rethrow).getMessage();
    }

    @Test
    void selectWithColumnsSortSkipAndLimit() throws Exception {
        List<DBObject> all = run("SELECT * FROM people");
        assertEquals(5, all.size());
        // SELECT * returns whole documents with their keys in insertion order.
        assertEquals("{\"_id\": 1, \"name\": \"Ann\", \"city\": \"Oslo\", \"age\": 30, \"joined\": {\"$date\": 1577934245000}, \"ref\": {\"$oid\": \"5f1d7a3b9c8e4a2b1c0d9e8f\"}}",
                ((BasicDBObject) all.get(0)).toJson());

        // age > 20 keeps Ann 30, Bob 25, O'Brien 41 and Cid 35. Sorted by age descending and
        // skipping 1, limit 2 gives Cid and Ann, each with the chosen columns plus _id.
        assertEquals("[{\"_id\": 4, \"name\": \"Cid\", \"age\": 35}, {\"_id\": 1, \"name\": \"Ann\", \"age\": 30}]",
                run("select name, age from people where age > 20 order by age desc, name limit 2 offset 1").toString().replace("{ ", "{").replace(" }", "}"));
        // LIMIT 1, 2 means offset 1 and count 2. Names sort as Ann, Bob, Cid, O'Brien, abe, with
        // capitals before lower case, so the result is Bob (2) and Cid (4).
        assertEquals("[2, 4]", run("SELECT _id FROM people ORDER BY name LIMIT 1, 2").stream().map(d -> d.get("_id")).collect(Collectors.toList()).toString());

        // Backticks keep b.c as one column. It is projected under the dotted key, yet the document
        // read back nests it as b: {c: 2}.
        MongoQuery q = query("SELECT a, `b.c` FROM fs.files");
        assertEquals("fs.files", q.getCollection());
        assertEquals("{\"a\": 1, \"b.c\": 1}", q.getProjection().toBasicDBObject().toJson());
        assertEquals("{\"_id\": 1, \"a\": 1, \"b\": {\"c\": 2}}", ((BasicDBObject) run("SELECT a, `b.c` FROM fs.files").get(0)).toJson());
    }

    @Test
    void whereOperators() throws Exception {
        // A doubled quote escapes a quote in a literal. Oslo holds ids 1 and 3, and excluding
        // O'Brien leaves 1.
        assertEquals(List.of(1), ids("city = 'Oslo' AND name <> 'O''Brien'"));
        assertEquals(List.of(3), ids("name = 'O''Brien'"));
        // Under 20 is abe (5) and 41 or over is O'Brien (3).
        assertEquals(List.of(3, 5), ids("age < 20 OR age >= 41"));
        // A literal on the left still compares against the field: ages 41 and 35 give 3 and 4.
        assertEquals(List.of(3, 4), ids("30 < age"));
        assertEquals(List.of(2, 4, 5), ids("city IN ('Rome', 'Paris')"));
        assertEquals(List.of(1, 2), ids("age BETWEEN 25 AND 30"));
        // Both Ann and abe match, so the pattern is matched without regard to case here.
        assertEquals(List.of(1, 5), ids("name LIKE 'a%'"));
        // IS NULL also matches documents that lack the field.
        assertEquals(List.of(1, 2, 4, 5), ids("nick IS NULL"));
        assertEquals(List.of(3), ids("nick IS NOT NULL"));
    }

    @Test
    void notTakesTheNegatedFormOrElseNor() throws Exception {
        assertEquals(List.of(2, 4, 5), ids("NOT city = 'Oslo'"));
        assertEquals(List.of(2, 4, 5), ids("city NOT IN ('Oslo')"));
        // Ages outside 25 to 35 are 41 and 19, giving 3 and 5.
        assertEquals(List.of(3, 5), ids("age NOT BETWEEN 25 AND 35"));
        assertEquals(List.of(2, 3, 4), ids("NOT name LIKE 'a%'"));
        // Only O'Brien is in Oslo and over 35, so the negation keeps the other four.
        assertEquals(List.of(1, 2, 4, 5), ids("NOT (city = 'Oslo' AND age > 35)"));
        // An OR has no negated form, so NOT wraps it in a $nor with a single element.
        assertEquals("{\"$nor\": [{\"$or\": [{\"a\": 1}, {\"b\": 2}]}]}",
                query("SELECT * FROM t WHERE NOT (a = 1 OR b = 2)").getWhere().toBasicDBObject().toJson());
    }

    @Test
    void groupByWithAggregates() throws Exception {
        // age > 20 leaves Oslo with Ann 30 and O'Brien 41 (sum 71, avg 35.5), Paris with Cid 35,
        // and Rome with Bob 25. Sorting by city and taking 2 drops Rome. Each output key is the
        // SQL text of its column.
        assertEquals("[{\"city\": \"Oslo\", \"COUNT(*)\": 2, \"SUM(age)\": 71, \"AVG(age)\": 35.5, \"MIN(age)\": 30, \"MAX(age)\": 41},"
                + " {\"city\": \"Paris\", \"COUNT(*)\": 1, \"SUM(age)\": 35, \"AVG(age)\": 35.0, \"MIN(age)\": 35, \"MAX(age)\": 35}]",
                run("SELECT city, COUNT(*), SUM(age), AVG(age), MIN(age), MAX(age) FROM people WHERE age > 20 GROUP BY city ORDER BY city LIMIT 2")
                        .stream().map(d -> ((BasicDBObject) d).toJson()).collect(Collectors.toList()).toString());
        // Aggregates without GROUP BY give one document over all five people.
        assertEquals("[{\"COUNT(*)\": 5, \"MAX(age)\": 41}]",
                run("SELECT COUNT(*), MAX(age) FROM people").stream().map(d -> ((BasicDBObject) d).toJson()).collect(Collectors.toList()).toString());
        // b is neither grouped nor aggregated. Both errors are reported at the start of the
        // statement.
        assertEquals("line 1, column 1: \"b\" is not an aggregate", error("SELECT a, b FROM c GROUP BY a", 0));
        assertEquals("line 1, column 1: missing GROUP BY clause for a query containing aggregates", error("SELECT a, COUNT(*) FROM c", 0));
    }

    @Test
    void objectIdsAndDates() throws Exception {
        assertEquals(List.of(1), ids("ref = OBJECTID('5f1d7a3b9c8e4a2b1c0d9e8f')"));
        // Ann's date equals the bound and is not greater, so only Bob, one second later, matches.
        assertEquals(List.of(2), ids("joined > ISODATE('2020-01-02T03:04:05.000+0000')"));
        // Only Cid's 2017 date is earlier, and documents without joined do not match.
        assertEquals(List.of(4), ids("joined < DATE('2018-01-01')"));
    }

    @Test
    void statementAtTheCaret() throws Exception {
        // "SELECT * FROM a;" is 16 characters long, so caret 15 is its semicolon and still selects
        // a, while 16 starts b. Caret 49 is the end of the 49-character text and selects c.
        SqlQueryParser script = SqlQueryParser.parse("SELECT * FROM a;SELECT * FROM b;\nSELECT * FROM c;");
        assertEquals("a", ((MongoQuery) script.statementAt(15)).getCollection());
        assertEquals("b", ((MongoQuery) script.statementAt(16)).getCollection());
        assertEquals("c", ((MongoQuery) script.statementAt(49)).getCollection());
        MongoQuery explained = query("EXPLAIN QUERY PLAN SELECT * FROM a WHERE x > 1");
        assertTrue(explained.isExplain() && !query("SELECT * FROM a").isExplain());
        assertEquals("a", explained.getCollection());
    }

    @Test
    void unsupportedStatementAndSyntaxError() throws Exception {
        assertEquals("line 2, column 1: DELETE statements are not supported", error("SELECT * FROM t;\nDELETE FROM t WHERE a = 1", 20));
        assertEquals("line 1, column 18: DELETE statements are not supported", error("SELECT 1 FROM t; DELETE FROM t", 20));
        assertEquals("line 1, column 1: Compound SELECT statements are not supported", error("SELECT a FROM t UNION SELECT b FROM u", 0));

        QueryParseException e = assertThrows(QueryParseException.class,
                () -> SqlQueryParser.parse("SELECT * FROM t;\nSELECT *\n  FROM WHERE x = 1").statementAt(20));
        assertEquals("line 3, column 8: syntax error at 'WHERE'", e.getMessage());
        // Caret 12 picks the second statement. Its WHERE is at column 26 of the line, counting the
        // first statement and two spaces.
        e = assertThrows(QueryParseException.class, () -> SqlQueryParser.parse("SELECT 1;  SELECT * FROM WHERE").statementAt(12));
        assertEquals("line 1, column 26: syntax error at 'WHERE'", e.getMessage());
    }
}
