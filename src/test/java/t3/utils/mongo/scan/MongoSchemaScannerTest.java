/*
 * Runs the schema scanner against an in-memory MongoDB holding three people documents with mixed
 * types, nested objects and arrays. One-shot scans are expected to report, for each path, every
 * type found with its count, its share of the documents and its samples, and the scan size limits
 * reading to the newest documents. Live scans report to a Recorder that can stop, cancel or fail
 * on demand, and every live scan must still end with scanFinished. The paths helper flattens a
 * schema document into one string per path for comparison.
 */
package t3.utils.mongo.scan;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.mongodb.BasicDBObject;
import com.mongodb.DBCollection;
import com.mongodb.MongoClient;
import com.mongodb.ServerAddress;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;
import t3.utils.connman.Connection;
import t3.utils.data.DocumentConverter;
import t3.utils.document.ContainerField;
import t3.utils.document.CustomDocument;
import t3.utils.document.Field;
import t3.utils.schema.LiveSchemaScanListener;

class MongoSchemaScannerTest {
    static MongoServer server;
    static MongoClient client;
    static Connection connection;

    @BeforeAll
    static void start() {
        server = new MongoServer(new MemoryBackend());
        client = new MongoClient(new ServerAddress(server.bind()));
        connection = new Connection(null, client);
        DBCollection people = client.getDB("shop").getCollection("people");
        // Document 1: string name, address with city only, and tags with two strings and a number.
        people.insert(new BasicDBObject("_id", 1).append("name", "ann").append("address", new BasicDBObject("city", "Bern")).append("tags", Arrays.asList("a", "b", 3)));
        // Document 2: numeric name, address with city and zip, and no tags.
        people.insert(new BasicDBObject("_id", 2).append("name", 42).append("address", new BasicDBObject("city", "Genf").append("zip", 1200)));
        // Document 3: string name, tags holding one object, and no address.
        people.insert(new BasicDBObject("_id", 3).append("name", "bob").append("tags", Arrays.asList(new BasicDBObject("k", 1))));
    }

    @AfterAll
    static void stop() {
        client.close();
        server.shutdownNow();
    }

    private static Field field(Field parent, String name) {
        // Returns the child field with this name, or null if there is none.
        return ((ContainerField) parent).getFields().stream().filter(f -> f.getName().equals(name)).findFirst().orElse(null);
    }

    /**
     * path -> "Type count share [samples]" for each type, e.g. "String 2 0.667 [bob, ann]".
     */
    private static Map<String, String> paths(CustomDocument schema) {
        // Keeps paths in the order the scanner produced them.
        Map<String, String> paths = new LinkedHashMap<>();
        for (Field path : ((ContainerField) field(schema, "fields")).getFields()) {
            // Each child of a path is a type with count, share and optional samples; the types are
            // joined with ", ".
            paths.put(path.getName(), ((ContainerField) path).getFields().stream().map(type -> {
                Field samples = field(type, "samples");
                return type.getName() + " " + field(type, "count").getValue() + " " + field(type, "share").getValue()
                    + (samples == null ? "" : " " + ((ContainerField) samples).getFields().stream().map(s -> String.valueOf(s.getValue())).collect(Collectors.toList()));
            }).collect(Collectors.joining(", ")));
        }
        return paths;
    }

    private static Object[] scan(int scanSize) throws Exception {
        CompletableFuture<Object[]> done = new CompletableFuture<>();
        MongoSchemaScanner scanner = new MongoSchemaScanner();
        // The callback fires once; the future captures the schema, the cancelled flag and
        // scanComplete as they stand at that moment.
        scanner.scan(connection, "shop", "people", scanSize, true, (schema, cancelled) -> done.complete(new Object[] {schema, cancelled, scanner.scanComplete}));
        // Waits at most 10 seconds and throws TimeoutException if the scan never calls back.
        return done.get(10, TimeUnit.SECONDS);
    }

    @Test
    void scanGivesTypesCountsSharesAndSamplesOfMixedAndNestedFields() throws Exception {
        Object[] result = scan(0);
        CustomDocument schema = (CustomDocument) result[0];
        assertEquals("shop.people", schema.getName());
        assertEquals(false, result[1]);
        assertEquals(true, result[2]);
        assertEquals(3, field(schema, "documents").getValue());
        Map<String, String> expected = new LinkedHashMap<>();
        // newest _id first
        expected.put("_id", "Int32 3 1.0 [3, 2, 1]");
        // The share is the count over all documents: 2 of 3 is 0.667 and 1 of 3 is 0.333.
        expected.put("name", "String 2 0.667 [bob, ann], Int32 1 0.333 [42]");
        expected.put("tags", "Array 2 0.667");
        // Counts are per document: document 1 holds two strings in tags but counts once, giving
        // String 1 0.333 with both strings as samples.
        expected.put("tags[]", "Object 1 0.333, String 1 0.333 [a, b], Int32 1 0.333 [3]");
        // A field of an object inside an array gets its own path under tags[].
        expected.put("tags[].k", "Int32 1 0.333 [1]");
        expected.put("address", "Object 2 0.667");
        expected.put("address.city", "String 2 0.667 [Genf, Bern]");
        expected.put("address.zip", "Int32 1 0.333 [1200]");
        assertEquals(expected, paths(schema));
    }

    @Test
    void scanReadsOnlyTheNewestSampleSizeDocuments() throws Exception {
        // A scan size of 2 reads only the documents with _id 3 and 2, so the shares are out of 2:
        // 1 of 2 is 0.5.
        CustomDocument schema = (CustomDocument) scan(2)[0];
        assertEquals(2, field(schema, "documents").getValue());
        assertEquals("Int32 2 1.0 [3, 2]", paths(schema).get("_id"));
        assertEquals("String 1 0.5 [bob], Int32 1 0.5 [42]", paths(schema).get("name"));
    }

    /**
     * Records what a live scan publishes; stops after stopAfter documents, or cancels the scan then.
     */
    static class Recorder implements LiveSchemaScanListener {
        /**
         * Handed to the scanner, which must hold it while it calls updateSchema.
         */
        final Object lock = new Object();
        final List<Integer> updates = new ArrayList<>();
        final CompletableFuture<Boolean> finished = new CompletableFuture<>();
        final int stopAfter;
        final boolean live;
        MongoSchemaScanner cancelScanner;
        RuntimeException failure;
        int documents;

        Recorder(int stopAfter, boolean live) {
            this.stopAfter = stopAfter;
            this.live = live;
        }

        @Override public Object getLock() { return lock; }
        @Override public void setScanning(boolean scanning) { }
        @Override public boolean isLiveMode() { return live; }
        /**
         * Stops by request once stopAfter documents are reached, but only when no scanner is set
         * for cancelling; in that mode updateSchema cancels instead.
         */
        @Override public boolean isStopRequested() { return cancelScanner == null && documents >= stopAfter; }
        @Override public void scanFinished(boolean cancelled) { finished.complete(cancelled); }

        @Override
        public void updateSchema(CustomDocument schema) {
            assertTrue(Thread.holdsLock(lock));
            // Throws the set failure on the first update, to exercise the scanner's failure path.
            if (failure != null) throw failure;
            documents = (Integer) field(schema, "documents").getValue();
            updates.add(documents);
            // Cancels exactly when the count reaches stopAfter.
            if (cancelScanner != null && documents == stopAfter) cancelScanner.cancel();
        }
    }

    @Test
    void liveScanPublishesTheSchemaAfterEachDocumentUntilStopped() throws Exception {
        MongoSchemaScanner scanner = new MongoSchemaScanner();
        Recorder recorder = new Recorder(2, true);
        // Stops after 2 of the 3 documents; a stop by request is expected to finish with false,
        // meaning not cancelled.
        scanner.liveScan(connection, "shop", "people", false, recorder, null, 0);
        assertEquals(false, recorder.finished.get(10, TimeUnit.SECONDS));
        assertEquals(List.of(1, 2), recorder.updates);
        assertTrue(scanner.scanComplete);

        // start documents are merged and published first
        List<CustomDocument> start = List.of(DocumentConverter.toDocument(new BasicDBObject("x", 1), ""));
        recorder = new Recorder(3, true);
        scanner.liveScan(connection, "shop", "people", false, recorder, start, 0);
        assertEquals(false, recorder.finished.get(10, TimeUnit.SECONDS));
        assertEquals(List.of(1, 2, 3), recorder.updates);

        // live mode off and no start documents: it ends without reading
        recorder = new Recorder(0, false);
        scanner.liveScan(connection, "shop", "people", false, recorder, null, 0);
        assertEquals(false, recorder.finished.get(10, TimeUnit.SECONDS));
        assertTrue(recorder.updates.isEmpty());
        assertTrue(scanner.scanComplete);
    }

    @Test
    void cancelAndFailureEndTheLiveScanAsCancelled() throws Exception {
        MongoSchemaScanner scanner = new MongoSchemaScanner();
        Recorder recorder = new Recorder(1, true);
        // Cancel mode: the cancel after the first document ends the scan with true.
        recorder.cancelScanner = scanner;
        scanner.liveScan(connection, "shop", "people", false, recorder, null, 0);
        assertEquals(true, recorder.finished.get(10, TimeUnit.SECONDS));
        assertEquals(List.of(1), recorder.updates);
        assertTrue(scanner.scanComplete);

        // a failure while merging the start documents still reports the end
        recorder = new Recorder(5, true);
        // The first update throws while the start document is merged, and scanFinished is still
        // called with true.
        recorder.failure = new IllegalStateException("broken listener");
        scanner.liveScan(connection, "shop", "people", false, recorder, List.of(new CustomDocument()), 0);
        assertEquals(true, recorder.finished.get(10, TimeUnit.SECONDS));
        assertTrue(scanner.scanComplete);
    }
}
