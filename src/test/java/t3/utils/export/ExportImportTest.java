package t3.utils.export;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.mongodb.BasicDBObject;
import com.mongodb.DBCollection;
import com.mongodb.DBObject;
import com.mongodb.MongoClient;
import com.mongodb.ServerAddress;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;
import t3.dataman.actions.TaskRunner;
import t3.utils.connman.Connection;
import t3.utils.data.DocumentConverter;
import t3.utils.docsview.ProgressTask;
import t3.utils.document.CustomDocument;
import t3.utils.document.Document;
import t3.utils.export.base.ExportStats;
import t3.utils.export.base.ExportStatusListener;
import t3.utils.options.ConnectionOptions;
import t3.utils.options.ImportMode;
import t3.utils.options.JsonOptions;
import t3.utils.options.output.EncodingProfile;
import t3.utils.options.output.SqlExportSpec;
import t3.utils.query.FindQuery;
import t3.utils.settings.export.ExportFormatOptions;

/**
 * One in-memory server for the whole class. shop.items is seeded once with _id 1 to 3, and the
 * tests only read it.
 */
class ExportImportTest {
    static MongoServer server;
    static MongoClient client;
    static Connection connection;

    /**
     * Records how an export, import or copy ended.
     */
    static class Outcome implements ExportStatusListener, ImportListener {
        final List<String> events = new ArrayList<>();

        @Override
        public void onError(ExportStats stats, Throwable error, boolean silent) {
            events.add("error: " + error.getMessage());
        }

        @Override
        public void onCancelled(ExportStats stats) {
            events.add("cancelled");
        }

        @Override
        public void onCompleted(ExportStats stats) {
            events.add("completed " + stats.getCount());
        }

        @Override
        public void status(String message) {
        }

        @Override
        public void skipped(Document doc) {
            events.add("skipped " + doc.getField("_id").getValue());
        }

        @Override
        public void failed(Exception ex) {
            events.add("failed: " + ex.getMessage());
        }

        @Override
        public void done() {
            events.add("done");
        }
    }

    @BeforeAll
    static void start() {
        server = new MongoServer(new MemoryBackend());
        client = new MongoClient(new ServerAddress(server.bind()));
        connection = new Connection(null, client);
        DBCollection items = client.getDB("shop").getCollection("items");
        // The seed covers the awkward cases: a comma and quotes in a name, a double and a long
        // price, an empty array, an apostrophe, missing fields, and a nested _id.
        items.insert(new BasicDBObject("_id", 1).append("name", "pen, \"red\"").append("price", 1.5)
                .append("maker", new BasicDBObject("city", "Oslo")).append("tags", Arrays.asList("a", "b")));
        items.insert(new BasicDBObject("_id", 2).append("name", "cup").append("price", 4L)
                .append("maker", new BasicDBObject("city", "Rome")).append("tags", Collections.emptyList()));
        items.insert(new BasicDBObject("_id", 3).append("name", "it's").append("maker", new BasicDBObject("_id", 9)));
    }

    @AfterAll
    static void stop() {
        client.close();
        server.shutdownNow();
    }

    /**
     * What a results tab hands the workers: the first document read, the rest on the cursor.
     */
    private static List<CustomDocument> firstDocument() {
        // Together with restOfCursor this covers each document exactly once, as long as find()
        // returns _id 1 first.
        return Collections.singletonList(DocumentConverter.toDocument(client.getDB("shop").getCollection("items").findOne(1), ""));
    }

    private static com.mongodb.Cursor restOfCursor() {
        return client.getDB("shop").getCollection("items").find().skip(1);
    }

    private static String read(Path file) throws Exception {
        return new String(Files.readAllBytes(file), StandardCharsets.UTF_8);
    }

    @Test
    void exportsLoadedDocumentsAndTheRestOfTheCursorAsJsonCsvAndSql(@TempDir Path dir) throws Exception {
        Outcome outcome = new Outcome();
        new JsonFileExportWorker(firstDocument(), restOfCursor(), dir.resolve("items.json").toString(),
                new JsonOptions(), new EncodingProfile(), outcome).run();
        // JSON gives one document per line, and the long 4 is written as plain 4.
        assertEquals("{\"_id\": 1, \"name\": \"pen, \\\"red\\\"\", \"price\": 1.5, \"maker\": {\"city\": \"Oslo\"}, \"tags\": [\"a\", \"b\"]}\n"
                + "{\"_id\": 2, \"name\": \"cup\", \"price\": 4, \"maker\": {\"city\": \"Rome\"}, \"tags\": []}\n"
                + "{\"_id\": 3, \"name\": \"it's\", \"maker\": {\"_id\": 9}}\n", read(dir.resolve("items.json")));

        ExportFormatOptions csv = new ExportFormatOptions();
        csv.fields.addAll(Arrays.asList("_id", "name", "price", "maker.city", "tags"));
        new CsvFileExportWorker(firstDocument(), restOfCursor(), dir.resolve("items.csv").toString(), csv, outcome).run();
        // CSV takes its header from the field list. Values holding a comma or quote are quoted
        // with inner quotes doubled, arrays are written as JSON text, and missing fields are left
        // empty.
        assertEquals("_id,name,price,maker.city,tags\n"
                + "1,\"pen, \"\"red\"\"\",1.5,Oslo,\"[\"\"a\"\", \"\"b\"\"]\"\n"
                + "2,cup,4,Rome,[]\n"
                + "3,it's,,,\n", read(dir.resolve("items.csv")));

        // The columns come from the first document; the nested maker._id is a column of its own
        // and the real _id stays the primary key.
        SqlExportSpec spec = new SqlExportSpec();
        CustomDocument first = DocumentConverter.toDocument(new BasicDBObject("_id", 1).append("name", "x").append("price", 1.5)
                .append("maker", new BasicDBObject("_id", 9)), "");
        spec.fields.addAll(Arrays.asList(first.getField("_id"), first.getField("name"), first.getField("price"),
                first.getFieldAtPath("maker._id")));
        spec.tableName = "items";
        new SqlFileExportWorker(firstDocument(), restOfCursor(), dir.resolve("items.sql").toString(), spec, outcome).run();
        String sql = read(dir.resolve("items.sql"));
        assertTrue(sql.startsWith("/*\n    This file was automatically generated by "));
        // maker._id becomes column maker__id. The long 4 is written as 4.0 in the DOUBLE PRECISION
        // column, documents without maker._id get NULL, and the apostrophe is doubled inside SQL
        // quotes.
        assertTrue(sql.endsWith("\n\n\nCREATE TABLE \"items\" (\n"
                + "    \"_id\" INTEGER NOT NULL,\n    \"name\" TEXT,\n    \"price\" DOUBLE PRECISION,\n    \"maker__id\" INTEGER,\n"
                + "    PRIMARY KEY (\"_id\")\n);\n\n"
                + "INSERT INTO \"items\" (\"_id\", \"name\", \"price\", \"maker__id\") VALUES (1, 'pen, \"red\"', 1.5, NULL);\n"
                + "INSERT INTO \"items\" (\"_id\", \"name\", \"price\", \"maker__id\") VALUES (2, 'cup', 4.0, NULL);\n"
                + "INSERT INTO \"items\" (\"_id\", \"name\", \"price\", \"maker__id\") VALUES (3, 'it''s', NULL, 9);\n"), sql);
        // Each of the three workers reports one completion counting all three documents.
        assertEquals(Arrays.asList("completed 3", "completed 3", "completed 3"), outcome.events);
    }

    @Test
    void aValueTheColumnCantHoldBecomesNullWithAWarning(@TempDir Path dir) throws Exception {
        SqlExportSpec spec = new SqlExportSpec();
        spec.fields.add(DocumentConverter.toDocument(new BasicDBObject("price", 1.5), "").getField("price"));
        spec.tableName = "t";
        // Without CREATE TABLE, the warning block and the insert follow the header directly.
        spec.createTable = false;
        // The string "cheap" cannot be stored in the double column taken from the spec's field.
        List<CustomDocument> documents = Arrays.asList(DocumentConverter.toDocument(new BasicDBObject("price", "cheap"), ""));
        // A null cursor means only the list is exported.
        new SqlFileExportWorker(documents, null, dir.resolve("t.sql").toString(), spec, new Outcome()).run();
        assertTrue(read(dir.resolve("t.sql")).endsWith("*/\n\n\n/* CONVERSION WARNING!\n"
                + " *     - Truncation to NULL while exporting field at 'price' of MongoDB type 'String' to SQL column 'price' of type 'DOUBLE PRECISION'!\n"
                + "*/\nINSERT INTO \"t\" (\"price\") VALUES (NULL);\n"));
    }

    @Test
    void clipboardGetsTheTextAndASecondRunKeepsTheSqlHeader() {
        Display display = Display.getDefault();
        Shell shell = new Shell(display);
        try {
            new JsonClipboardExportWorker(firstDocument(), restOfCursor(), new JsonOptions(), new EncodingProfile(), shell, new Outcome()).run();
            // One line per document, three in all.
            assertEquals(3, clipboardText(display).split("\n").length);
            assertTrue(clipboardText(display).startsWith("{\"_id\": 1, \"name\": \"pen"));

            SqlExportSpec spec = new SqlExportSpec();
            spec.fields.add(firstDocument().get(0).getField("_id"));
            spec.tableName = "items";
            ClipboardSqlExporter exporter = new ClipboardSqlExporter(connection, new FindQuery(connection, "shop", "items"), false, spec, shell, new Outcome());
            // The clipboard is replaced, not appended to: the second run still starts with the
            // header and holds three inserts, not six.
            for (int run = 0; run < 2; run++) {
                exporter.run();
                String text = clipboardText(display);
                assertTrue(text.startsWith("/*"), text);
                assertTrue(text.contains("CREATE TABLE \"items\""));
                assertEquals(3, text.split("INSERT INTO").length - 1);
            }
        } finally {
            shell.dispose();
        }
    }

    private static String clipboardText(Display display) {
        // The exporters set the clipboard in an asyncExec.
        while (display.readAndDispatch()) {
        }
        Clipboard clipboard = new Clipboard(display);
        try {
            return (String) clipboard.getContents(TextTransfer.getInstance());
        } finally {
            clipboard.dispose();
        }
    }

    /**
     * Documents whose _id is not an Integer, the ones given a new id, show as "new". The list is
     * sorted so insertion order does not matter.
     */
    private static List<String> contents(String collection) {
        return client.getDB("shop").getCollection(collection).find().toArray().stream()
                .map(o -> (o.get("_id") instanceof Integer ? o.get("_id") : "new") + "=" + o.get("v"))
                .sorted().collect(Collectors.toList());
    }

    @Test
    void eachImportModeOnAnIdClash(@TempDir Path dir) throws Exception {
        // The lines file has a blank line that must be skipped. Even ordinals read this file and
        // odd ordinals the array file.
        Path lines = Files.write(dir.resolve("lines.json"), "{\"_id\": 1, \"v\": \"new\"}\n\n{\"_id\": 2, \"v\": \"two\"}\n".getBytes(StandardCharsets.UTF_8));
        Path array = Files.write(dir.resolve("array.json"), "[\n{\"_id\": 1, \"v\": \"new\"},\n{\"_id\": 2, \"v\": \"two\"}\n]\n".getBytes(StandardCharsets.UTF_8));
        for (ImportMode mode : ImportMode.values()) {
            DBCollection target = client.getDB("shop").getCollection("target");
            target.drop();
            // Each mode starts from a fresh target that clashes on _id 1.
            target.insert(new BasicDBObject("_id", 1).append("v", "old"));
            Outcome outcome = new Outcome();
            JsonFileSource source = new JsonFileSource(mode.ordinal() % 2 == 0 ? lines : array);
            new CollectionImporter(client, "shop", "target", mode, source, outcome).run();
            List<String> expected;
            switch (mode) {
                case ABORT:
                    assertEquals(1, outcome.events.size());
                    // ABORT stops at the first clash: _id 2 is not written and no "done" follows.
                    assertTrue(outcome.events.get(0).startsWith("failed: _id 1 already exists: "), outcome.events.get(0));
                    expected = Arrays.asList("1=old");
                    break;
                case SKIP:
                    assertEquals(Arrays.asList("skipped 1", "done"), outcome.events);
                    expected = Arrays.asList("1=old", "2=two");
                    break;
                case OVERWRITE_EXISTING:
                case DROP_EXISTING_COLLECTION:
                    expected = Arrays.asList("1=new", "2=two");
                    break;
                case INSERT_WITH_NEW_ID_ON_CLASH:
                    expected = Arrays.asList("1=old", "2=two", "new=new");
                    break;
                default:
                    // Any other mode keeps the old document and inserts every imported one under a
                    // new id.
                    expected = Arrays.asList("1=old", "new=new", "new=two");
            }
            assertEquals(expected, contents("target"), mode.name());
        }
    }

    @Test
    void copiesACollectionAndAbortsOnAClash() {
        Outcome outcome = new Outcome();
        // The first connection, database and collection are the target and the second the source,
        // so shop.items is copied into backup.items.
        new SourceCollectionImporter(connection, "backup", "items", connection, "shop", "items", true,
                ImportMode.ABORT, new ConnectionOptions(), outcome).run();
        List<DBObject> copied = client.getDB("backup").getCollection("items").find().toArray();
        assertEquals(client.getDB("shop").getCollection("items").find().toArray(), copied);
        assertEquals(Arrays.asList("completed 3"), outcome.events);

        Outcome again = new Outcome();
        new SourceCollectionImporter(connection, "backup", "items", connection, "shop", "items", true,
                ImportMode.ABORT, new ConnectionOptions(), again).run();
        // The second copy clashes on _id 1 and aborts through onError, and backup still holds
        // three documents.
        assertEquals(Arrays.asList("error: _id 1 already exists"), again.events);
        assertEquals(3, client.getDB("backup").getCollection("items").count());
    }

    /**
     * Runs the job as the wizards do and gives the message it ends with; its dialog is closed.
     */
    private static <T extends Runnable & ProgressTask> String told(TaskRunner runner, T job, String doneText) {
        // A timer polls every 100 ms for the message dialog, keeps its label texts and closes it;
        // runner.run returns only after that.
        Display display = Display.getDefault();
        Shell shell = new Shell(display);
        List<String> texts = new ArrayList<>();
        display.timerExec(100, new Runnable() {
            @Override
            public void run() {
                // JFace windows set themselves as their shell's data, which is how the message
                // dialog is found.
                Shell dialog = Arrays.stream(display.getShells()).filter(s -> s.getData() instanceof MessageDialog).findFirst().orElse(null);
                if (dialog == null) {
                    display.timerExec(100, this);
                    return;
                }
                // Labels with no text, such as the dialog image, are left out.
                labels(dialog).filter(text -> !text.isEmpty()).forEach(texts::add);
                ((MessageDialog) dialog.getData()).close();
            }
        });
        runner.run(shell, job, doneText);
        shell.dispose();
        return String.join("\n", texts);
    }

    private static Stream<String> labels(Composite parent) {
        return Arrays.stream(parent.getChildren()).flatMap(c -> c instanceof Label ? Stream.of(((Label) c).getText())
                : c instanceof Composite ? labels((Composite) c) : Stream.empty());
    }

    @Test
    void importAndCopyTellWhatTheyWroteAndWhatTheySkipped(@TempDir Path dir) throws Exception {
        // kept is only used in this test; it starts with _id 1.
        client.getDB("shop").getCollection("kept").insert(new BasicDBObject("_id", 1).append("v", "old"));
        Path array = Files.write(dir.resolve("array.json"), "[\n{\"_id\": 1, \"v\": \"new\"},\n{\"_id\": 2, \"v\": \"two\"},\n{\"_id\": 4, \"v\": \"four\"}\n]\n".getBytes(StandardCharsets.UTF_8));
        TaskRunner importer = new TaskRunner("Import Documents");
        // %d gets the number written; the skipped count is appended after it.
        assertEquals("2 documents imported. 1 skipped.", told(importer,
                new CollectionImporter(client, "shop", "kept", ImportMode.SKIP, new JsonFileSource(array), importer), "%d documents imported."));
        // items holds _id 1 to 3
        TaskRunner copier = new TaskRunner("Copy Collection");
        // After the import, kept holds _id 1, 2 and 4. Copying items, which holds _id 1 to 3,
        // writes only _id 3 and skips 1 and 2.
        assertEquals("1 documents copied. 2 skipped.", told(copier, new SourceCollectionImporter(connection, "shop", "kept",
                connection, "shop", "items", true, ImportMode.SKIP, new ConnectionOptions(), copier), "%d documents copied."));
        // _id 3 came from items, which has no v field, hence "3=null".
        assertEquals(Arrays.asList("1=old", "2=two", "3=null", "4=four"), contents("kept"));
    }
}
