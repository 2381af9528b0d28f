/*
 * Tests the Current Operations tab, a FilterPanel that lists the server's current operations in a
 * table and narrows them with database and collection combos, a search text, check boxes on where
 * to search, a filter tree and a no-filter toggle. One stub server, client and window serve the
 * whole class; before each test the tab is opened from the Tools menu, and after it the extra
 * clients are closed and the panel is closed if it still exists. other starts a named client whose
 * find then shows as an operation carrying that name in its client metadata, and rows reads the
 * table back as maps keyed by column header, keeping only the rows with that name. The tests read
 * and set the panel's fields directly.
 */
package t3.dataman.filterbar;

import static org.junit.jupiter.api.Assertions.*;

import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TimerTask;
import java.util.stream.Collectors;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.mongodb.BasicDBObject;
import com.mongodb.MongoClient;
import com.mongodb.MongoClientOptions;
import com.mongodb.ServerAddress;

import de.bwaldvogel.mongo.MongoServer;
import t3.dataman.actions.AppWindow;
import t3.stubs.MongoServerStub;
import t3.utils.AppCore;
import t3.utils.connman.Connection;
import t3.utils.docsview.FilterTarget;

class FilterPanelTest {
    static MongoServer server;
    static ServerAddress address;
    static MongoClient client;
    static Display display;
    static AppWindow window;
    /**
     * JUnit makes a new instance for each test, so this list holds only the clients of the running
     * test.
     */
    final List<MongoClient> others = new ArrayList<>();
    FilterPanel panel;

    @BeforeAll
    static void start() {
        server = new MongoServer(new MongoServerStub.StubBackend());
        address = new ServerAddress(server.bind());
        client = new MongoClient(address);
        client.getDB("shop").getCollection("items").insert(new BasicDBObject("name", "pen"));
        client.getDB("shop").getCollection("orders").insert(new BasicDBObject("n", 1));
        display = Display.getDefault();
        window = new AppWindow();
        window.setBlockOnOpen(false);
        window.open();
        window.setConnection(new Connection(null, client));
    }

    @AfterAll
    static void stop() {
        window.close();
        server.shutdownNow();
    }

    /**
     * Another client, named so that its connections can be told apart, which last ran a find on the
     * collection.
     */
    MongoClient other(String name, String database, String collection) {
        // The application name goes into the client metadata the server reports for each
        // connection, which rows filters on.
        MongoClient other = new MongoClient(address, MongoClientOptions.builder().applicationName(name).build());
        others.add(other);
        // toArray makes the find actually run on the server, so it shows up among the operations.
        other.getDB(database).getCollection(collection).find().toArray();
        return other;
    }

    /**
     * Tools > Current Operations.
     */
    @BeforeEach
    void open() {
        Menu tools = Arrays.stream(window.getShell().getMenuBar().getItems()).filter(i -> i.getText().equals("&Tools")).findFirst().get().getMenu();
        MenuItem item = Arrays.stream(tools.getItems()).filter(i -> i.getText().equals("Current &Operations")).findFirst().get();
        item.notifyListeners(SWT.Selection, new Event());
        // The tab folder is the results view's first child.
        CTabFolder tabs = (CTabFolder) window.getResultsView().getChildren()[0];
        assertEquals("Current Operations", tabs.getSelection().getText());
        panel = (FilterPanel) tabs.getSelection().getControl();
    }

    @AfterEach
    void close() {
        others.forEach(MongoClient::close);
        // Guarded because a test may dispose the tab, and with it the panel, itself.
        if (!panel.isDisposed()) {
            panel.close();
        }
    }

    /**
     * The rows of the operations table, as column name to text, of the operations whose client
     * metadata holds the name ("" for all).
     */
    List<Map<String, String>> rows(String name) {
        TableColumn[] columns = panel.operationsTable.getColumns();
        List<Map<String, String>> rows = new ArrayList<>();
        for (TableItem item : panel.operationsTable.getItems()) {
            Map<String, String> row = new HashMap<>();
            for (int i = 0; i < columns.length; i++) {
                row.put(columns[i].getText(), item.getText(i));
            }
            // The foreground is kept as the RGB's text so greyed rows can be compared with an
            // expected RGB.
            row.put("foreground", String.valueOf(item.getForeground().getRGB()));
            // Every row matches "", since any string contains it; when the table has no
            // clientMetadata column, only "" matches.
            if (row.getOrDefault("clientMetadata", "").contains(name)) {
                rows.add(row);
            }
        }
        return rows;
    }

    static void select(Combo combo, String text) {
        // select fires no event, so Selection is sent to make the panel apply the choice.
        combo.select(combo.indexOf(text));
        combo.notifyListeners(SWT.Selection, new Event());
    }

    /**
     * The first control of the type under the parent, a button only with the text (any with null).
     */
    static <T extends Control> T find(Composite parent, Class<T> type, String text) {
        for (Control child : parent.getChildren()) {
            // Returns the first match, depth first; unlike ExportWizardTest's find, button text is
            // compared exactly, ampersand included.
            if (type.isInstance(child) && (text == null || child instanceof Button && ((Button) child).getText().equals(text))) {
                return type.cast(child);
            }
            T found = child instanceof Composite ? find((Composite) child, type, text) : null;
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    static void click(Button button, boolean selection) {
        button.setSelection(selection);
        button.notifyListeners(SWT.Selection, new Event());
    }

    @Test
    void anotherClientsOperationIsShownThenGreyedWhenItsConnectionClosesThenDropped() throws Exception {
        MongoClient other = other("other-client", "shop", "items");
        // The panel refreshes its list from the server at this point, after the other client's
        // find has run.
        panel.refresh();
        Map<String, String> find = rows("other-client").stream().filter(r -> r.get("ns").equals("shop.items")).findFirst().get();
        assertEquals("query", find.get("op"));
        // The find has already finished, so it is listed but not active.
        assertEquals("false", find.get("active"));
        assertEquals("false", find.get("expired"));
        assertTrue(find.get("command").startsWith("{find: items"));
        // the panel's own currentOp is running while it reads
        assertTrue(rows("").stream().anyMatch(r -> r.get("active").equals("true") && r.get("command").startsWith("{currentOp: 1")));

        // Closing the client closes its connections, after which their operations are marked
        // expired.
        other.close();
        long end = System.currentTimeMillis() + 5000;
        // Polls every 100 ms for up to 5 seconds, refreshing each time, until no row of that
        // client is still unexpired.
        while (rows("other-client").stream().anyMatch(r -> r.get("expired").equals("false")) && System.currentTimeMillis() < end) {
            Thread.sleep(100);
            panel.refresh();
        }
        List<Map<String, String>> greyed = rows("other-client");
        assertFalse(greyed.isEmpty());
        for (Map<String, String> row : greyed) {
            assertEquals("true", row.get("expired"));
            assertEquals(new RGB(100, 100, 100).toString(), row.get("foreground"));
        }

        // Waits the panel's keep time plus half a second, after which expired rows are dropped on
        // refresh.
        Thread.sleep(FilterPanel.KEEP_SECONDS * 1000 + 500);
        panel.refresh();
        assertEquals(List.of(), rows("other-client"));
    }

    @Test
    void theDatabaseAndCollectionCombosNarrowTheList() {
        other("narrow-items", "shop", "items");
        other("narrow-orders", "shop", "orders");
        panel.reloadData();
        // The empty first entry stands for all databases.
        assertEquals(List.of("", "shop"), Arrays.asList(panel.databaseCombo.getItems()));
        int all = panel.operationsTable.getItemCount();

        select(panel.databaseCombo, "shop");
        // Choosing a database fills the collection combo with that database's collections, again
        // after an empty entry.
        assertEquals(List.of("", "items", "orders"), Arrays.asList(panel.collectionCombo.getItems()));
        assertTrue(panel.operationsTable.getItemCount() < all);
        assertTrue(rows("").stream().allMatch(r -> r.get("ns").startsWith("shop.")));
        assertEquals(1, rows("narrow-items").size());
        assertEquals(1, rows("narrow-orders").size());

        select(panel.collectionCombo, "items");
        assertTrue(rows("").stream().allMatch(r -> r.get("ns").equals("shop.items")));
        assertEquals(1, rows("narrow-items").size());
        assertEquals(List.of(), rows("narrow-orders"));

        // the empty choice drops the collection chosen before, and narrows no more
        select(panel.databaseCombo, "");
        // The collection combo falls back to its empty entry alone, and the chosen collection is
        // cleared.
        assertEquals(List.of(""), Arrays.asList(panel.collectionCombo.getItems()));
        assertEquals("", panel.selectedCollection);
        assertEquals(all, panel.operationsTable.getItemCount());
    }

    @Test
    void theNoFilterToggleClearsTheFiltersAndPutsThemBack() {
        other("toggle-items", "shop", "items");
        panel.reloadData();
        select(panel.databaseCombo, "shop");
        select(panel.collectionCombo, "items");
        // Keys on, values off, hidden on, so that the toggle below has something to clear and
        // later restore.
        click(panel.keysButton, true);
        click(panel.valuesButton, false);
        click(panel.hiddenButton, true);
        int narrowed = panel.operationsTable.getItemCount();

        // Turning the toggle on resets both combos to the empty entry, disables the filter
        // controls, unchecks keys, fields and embedded fields, and leaves hidden as it was.
        click(panel.noFilterButton, true);
        assertEquals(0, panel.databaseCombo.getSelectionIndex());
        assertEquals(0, panel.collectionCombo.getSelectionIndex());
        assertFalse(panel.databaseCombo.isEnabled());
        assertFalse(panel.collectionCombo.isEnabled());
        assertFalse(panel.filterTree.isEnabled());
        assertFalse(panel.searchText.isEnabled());
        assertFalse(panel.keysButton.getSelection() || panel.fieldsButton.getSelection() || panel.embeddedFieldsButton.getSelection());
        assertTrue(panel.hiddenButton.getSelection());
        assertTrue(panel.operationsTable.getItemCount() > narrowed);

        // Turning it off restores the combos and check boxes as they were, so the list narrows to
        // the same count again.
        click(panel.noFilterButton, false);
        assertEquals("shop", panel.databaseCombo.getText());
        assertEquals("items", panel.collectionCombo.getText());
        assertTrue(panel.databaseCombo.isEnabled() && panel.searchText.isEnabled());
        assertTrue(panel.keysButton.getSelection() && panel.fieldsButton.getSelection() && panel.embeddedFieldsButton.getSelection());
        assertFalse(panel.valuesButton.getSelection());
        assertEquals(narrowed, panel.operationsTable.getItemCount());
        assertEquals(1, rows("toggle-items").size());
    }

    @Test
    void theSearchAndTheFilterTreeLookWhereTheCheckBoxesSay() {
        other("search-items", "shop", "items");
        other("search-orders", "shop", "orders");
        panel.refresh();
        // Upper-case text still finds "shop.orders" and "search-orders", so the search ignores
        // case.
        panel.searchText.setText("ORDERS");
        panel.applyFilters();
        // the find's ns, and the application name in the embedded client metadata of both connections
        assertEquals(2, rows("search-orders").size());
        assertEquals(List.of(), rows("search-items"));
        // Without embedded fields, the client metadata no longer matches, and only the find's ns
        // is left.
        click(panel.embeddedFieldsButton, false);
        assertEquals(List.of("shop.orders"), rows("search-orders").stream().map(r -> r.get("ns")).collect(Collectors.toList()));
        // no field name holds it
        click(panel.valuesButton, false);
        // With values off as well, the search looks only at field names, and none of them holds
        // "orders".
        assertEquals(0, panel.operationsTable.getItemCount());

        panel.clearSearch();
        panel.searchText.setText("items");
        // Moves the search text into the filter tree as a value filter and clears the search box.
        panel.addFilter(FilterTarget.VALUE);
        assertEquals("", panel.searchText.getText());
        // no value is just "items" at the top level; the find command's is
        assertEquals(0, panel.operationsTable.getItemCount());
        // With embedded fields on, the find command's collection name "items" matches as a value.
        click(panel.embeddedFieldsButton, true);
        assertEquals(1, rows("search-items").size());
        assertTrue(rows("").stream().allMatch(r -> r.get("command").startsWith("{find: items")));
        // Resetting the tree drops the value filter, so the list grows again.
        panel.resetTree();
        assertTrue(panel.operationsTable.getItemCount() > 1);
    }

    @Test
    void closingTheTabStopsTheRefreshTimer() {
        ((CTabFolder) window.getResultsView().getChildren()[0]).getSelection().dispose();
        assertTrue(panel.isDisposed());
        // A java.util.Timer that has been cancelled throws IllegalStateException on schedule,
        // which shows the panel cancelled its timer.
        assertThrows(IllegalStateException.class, () -> panel.timer.schedule(new TimerTask() {
            @Override
            public void run() {
            }
        }, 60000));
    }

    @Test
    void afterANewConnectionTheTabReadsThroughIt() {
        window.setConnection(new Connection(null, new MongoClient(address)));
        panel.refresh();
        // The status shows how many operations are listed out of how many were read.
        assertTrue(panel.statusLabel.getText().matches("\\d+ of \\d+ operations"), panel.statusLabel.getText());
        // a read that fails says so in the panel
        ((MongoClient) window.getConnection().getClient()).close();
        panel.refresh();
        // The driver's error text is placed after the panel's own message.
        assertEquals("Could not read the current operations: state should be: open", panel.statusLabel.getText());
        // Puts back a working connection for the tests that follow.
        window.setConnection(new Connection(null, new MongoClient(address)));
    }

    @Test
    void saveFilterKeepsTheSearchUnderTheNameInTheSettings() throws Exception {
        panel.searchText.setText("shop.orders");
        // Queued first, because Save Filter opens a modal name dialog that blocks until OK is
        // pressed there.
        display.timerExec(300, () -> {
            find(display.getActiveShell(), Text.class, null).setText("orders");
            find(display.getActiveShell(), Button.class, "OK").notifyListeners(SWT.Selection, new Event());
        });
        find(panel, Button.class, "Save Filter...").notifyListeners(SWT.Selection, new Event());
        Properties settings = new Properties();
        // The name given, "orders", becomes the key savedFilter.orders in the settings file, with
        // the search text as its value.
        try (InputStream in = Files.newInputStream(AppCore.resolveAppFile("settings.properties"))) {
            settings.load(in);
        }
        assertEquals("shop.orders", settings.getProperty("savedFilter.orders"));
    }
}
