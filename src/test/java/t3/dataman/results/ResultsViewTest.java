/*
 * Drives the results view of a real application window against an in-memory MongoDB server,
 * checking paging, lazy tree expansion, value formatting and tabs backed by a driver cursor. One
 * setup seeds twelve documents in shop.items, lowers the initial page size to five, opens the
 * window without blocking and finds the ResultsView among the shell's children. Teardown closes
 * the window and puts the saved page size back. All tests share that one window and view, so each
 * opens its own tab and works on the currently selected tab rather than on a fixed tab index.
 */
package t3.dataman.results;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import org.bson.UuidRepresentation;
import org.bson.types.Binary;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.mongodb.BasicDBObject;
import com.mongodb.DBCollection;
import com.mongodb.MongoClient;
import com.mongodb.MongoClientOptions;
import com.mongodb.ServerAddress;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;
import t3.dataman.actions.AppWindow;
import t3.utils.collection.QueryCollection;
import t3.utils.connman.Connection;
import t3.utils.query.FindQuery;
import t3.utils.settings.UuidEncoding;
import t3.utils.settings.WindowStateRegistry;

class ResultsViewTest {
    static MongoServer server;
    static MongoClient client;
    static AppWindow window;
    static ResultsView view;
    /**
     * Page size the global registry held before the tests, kept so teardown can restore the
     * setting that setup changes.
     */
    static int savedPageSize;

    @BeforeAll
    static void start() {
        server = new MongoServer(new MemoryBackend());
        // as the connection manager's clients read legacy UUIDs
        client = new MongoClient(new ServerAddress(server.bind()), MongoClientOptions.builder().uuidRepresentation(UuidRepresentation.STANDARD).build());
        DBCollection items = client.getDB("shop").getCollection("items");
        // Twelve documents with _id 1 to 12, each with three fields (_id, name, tags), which is
        // why a top row reads "{ 3 fields }" and tags reads "[ 2 elements ]".
        for (int i = 1; i <= 12; i++) {
            items.insert(new BasicDBObject("_id", i).append("name", "item " + i).append("tags", Arrays.asList("a", "b")));
        }
        savedPageSize = WindowStateRegistry.getInstance().getInitialPageSize();
        // With five per page, eleven or twelve documents span three pages: 1 to 5, 6 to 10, then
        // the rest.
        WindowStateRegistry.getInstance().setInitialPageSize(5);
        Display.getDefault();
        window = new AppWindow();
        // Without blocking, open returns at once instead of running the event loop, so the test
        // thread keeps control and drives the widgets itself.
        window.setBlockOnOpen(false);
        window.open();
        // Only direct children of the shell are searched; get() throws if no ResultsView is there,
        // which fails setup.
        view = (ResultsView) Arrays.stream(window.getShell().getChildren()).filter(c -> c instanceof ResultsView).findFirst().get();
    }

    @AfterAll
    static void stop() {
        window.close();
        WindowStateRegistry.getInstance().setInitialPageSize(savedPageSize);
        client.close();
        server.shutdownNow();
    }

    /**
     * Returns the first direct child of the panel that has the given type. A null text accepts any
     * child of that type; otherwise only a Button whose label equals text matches. Nested
     * composites are not searched, and null comes back when nothing matches.
     */
    private static <T extends Control> T find(Control panel, Class<T> type, String text) {
        for (Control c : ((Composite) panel).getChildren()) {
            if (type.isInstance(c) && (text == null || (c instanceof Button && ((Button) c).getText().equals(text)))) {
                return type.cast(c);
            }
        }
        return null;
    }

    /**
     * Reads one column of the top-level rows only; child rows are not visited.
     */
    private static List<String> column(Tree tree, int index) {
        return Arrays.stream(tree.getItems()).map(item -> item.getText(index)).collect(Collectors.toList());
    }

    private static void press(Button button) {
        // notifyListeners runs the selection listeners synchronously, so the view's new state can
        // be asserted as soon as press returns.
        button.notifyListeners(SWT.Selection, new Event());
    }

    @Test
    void aQueryShowsItsFirstPageThenTheNext() {
        // Sorting by _id descending and skipping one drops _id 12 and leaves 11 documents, so the
        // total is 11 and the third page holds one row; position n then holds _id 12 - n.
        FindQuery query = new FindQuery(new Connection(null, client), "shop", "items").sort(new BasicDBObject("_id", -1)).skip(1);
        view.openQuery(new QueryCollection(query));
        CTabItem tab = view.tabFolder.getSelection();
        assertEquals("shop.items", tab.getText());
        Control panel = tab.getControl();
        Tree tree = find(panel, Tree.class, null);
        Label label = find(panel, Label.class, null);
        Button previous = find(panel, Button.class, "< Previous");
        Button next = find(panel, Button.class, "Next >");

        assertEquals("Documents 1 to 5 of 11", label.getText());
        // Row labels are positions within the result, not _id values.
        assertEquals(List.of("(1)", "(2)", "(3)", "(4)", "(5)"), column(tree, 0));
        assertEquals("{ 3 fields }", tree.getItem(0).getText(1));
        assertEquals("Object", tree.getItem(0).getText(2));
        assertFalse(previous.isEnabled());

        press(next);
        assertEquals("Documents 6 to 10 of 11", label.getText());
        assertEquals(List.of("(6)", "(7)", "(8)", "(9)", "(10)"), column(tree, 0));
        // Position 6 holds _id 12 - 6 = 6, which the expanded fields below confirm.
        TreeItem sixth = tree.getItem(0);
        // the viewer fills a node's children in when it is expanded
        Event expand = new Event();
        // The event's item tells the tree's expand listener which node to fill.
        expand.item = sixth;
        tree.notifyListeners(SWT.Expand, expand);
        assertEquals(List.of("_id|6|Int32", "name|item 6|String", "tags|[ 2 elements ]|Array"),
            Arrays.stream(sixth.getItems()).map(i -> i.getText(0) + "|" + i.getText(1) + "|" + i.getText(2)).collect(Collectors.toList()));
        assertTrue(previous.isEnabled());

        press(next);
        // The third page holds only position 11, so Next is disabled there, and Previous returns
        // to the 6 to 10 page.
        assertEquals("Documents 11 to 11 of 11", label.getText());
        assertFalse(next.isEnabled());
        press(previous);
        assertEquals("Documents 6 to 10 of 11", label.getText());

        // Disposing the tab also disposes its panel and closes the query's cursor.
        tab.dispose();
        assertTrue(panel.isDisposed());
        assertFalse(query.isCursorOpen());
    }

    @Test
    void datesAndLegacyUuidsShowAsSetAndTheFirstDocumentOpens() {
        // Sixteen bytes stored with binary subtype 3, the legacy UUID subtype, so the chosen UUID
        // encoding decides how the value is shown.
        byte[] bytes = { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15 };
        DBCollection values = client.getDB("shop").getCollection("values");
        values.insert(new BasicDBObject("_id", 1).append("when", new Date(0)).append("uuid", new Binary((byte) 3, bytes)));
        values.insert(new BasicDBObject("_id", 2));
        // Time zone and UUID encoding are set only around openQuery and reset right after, so the
        // values the assertions check must be formatted while the tab is being opened.
        WindowStateRegistry.getInstance().setTimeZone("+05:30");
        WindowStateRegistry.getInstance().setUuidEncoding(UuidEncoding.CSHARP_LEGACY);
        view.openQuery(new QueryCollection(new FindQuery(new Connection(null, client), "shop", "values")));
        WindowStateRegistry.getInstance().setTimeZone("Local Time Zone");
        WindowStateRegistry.getInstance().setUuidEncoding(UuidEncoding.JAVA_LEGACY);
        Tree tree = find(view.tabFolder.getSelection().getControl(), Tree.class, null);

        // The first document's row is opened already expanded; the second is not.
        assertTrue(tree.getItem(0).getExpanded());
        assertFalse(tree.getItem(1).getExpanded());
        // Epoch zero shown at +05:30 reads 05:30. The C# legacy order reverses the first four
        // bytes, then the next two and the next two, so 00010203-0405-0607 becomes
        // 03020100-0504-0706 and the last eight bytes stay as stored. skip(1) passes over the _id
        // child.
        assertEquals(List.of("1970-01-01T05:30:00+05:30", "03020100-0504-0706-0809-0a0b0c0d0e0f"),
            Arrays.stream(tree.getItem(0).getItems()).skip(1).map(i -> i.getText(1)).collect(Collectors.toList()));
    }

    @Test
    void aCursorIsReadOnAndKeepsThePagesRead() {
        FindQuery query = new FindQuery("shop", "items");
        // A live driver cursor sorted by ascending _id is handed over with a query that has no
        // connection.
        view.openCursor(client.getDB("shop").getCollection("items").find().sort(new BasicDBObject("_id", 1)), new QueryCollection(query));
        Control panel = view.tabFolder.getSelection().getControl();
        Label label = find(panel, Label.class, null);
        Tree tree = find(panel, Tree.class, null);

        // The total is not shown until the cursor has been read to the end.
        assertEquals("Documents 1 to 5", label.getText());
        press(find(panel, Button.class, "Next >"));
        press(find(panel, Button.class, "Next >"));
        // Reading the third page exhausts the cursor, so the total of 12 is now known.
        assertEquals("Documents 11 to 12 of 12", label.getText());
        press(find(panel, Button.class, "< Previous"));
        // Going back keeps the total and shows the page already read, starting at position 6.
        assertEquals("Documents 6 to 10 of 12", label.getText());
        assertEquals("(6)", tree.getItem(0).getText(0));
    }
}
