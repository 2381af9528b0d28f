/*
 * Drives the Compare & Sync tab end to end against an in-memory MongoDB server, comparing
 * shop.items (source) with backup.items (target) through the real application window. The shared
 * data has one identical pair (1), one differing pair (2), a source-only document (3), a
 * target-only document (4) and identical pairs 5 to 9. The tab is opened from the Tools menu with
 * a PRO licence, the modal dialog being answered from a display timer. The trees, toolbar and
 * filter menu are then driven by firing SWT events directly. The server, window and display are
 * static and shared, so the licence is reset after each test and deleted documents are put back in
 * a finally block.
 */
package t3.sync.view;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.mongodb.BasicDBObject;
import com.mongodb.DBCollection;
import com.mongodb.MongoClient;
import com.mongodb.ServerAddress;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;
import t3.common.lic.License;
import t3.dataman.actions.AppWindow;
import t3.dataman.actions.CompareSyncDialog;
import t3.sync.config.CollectionInfo;
import t3.sync.ui.model.SyncRow;
import t3.utils.AppCore;
import t3.utils.Edition;
import t3.utils.connman.Connection;
import t3.utils.connman.ConnectionInfo;
import t3.utils.docsview.DocumentTreeView;
import t3.utils.document.DiffState;
import t3.utils.document.Field;

class CompareSyncTest {
    /**
     * Static, so the in-memory server, client and window built once in start() serve every test in
     * the class and the helpers reused elsewhere.
     */
    static MongoServer server;
    static MongoClient client;
    static AppWindow window;
    static Display display;

    @BeforeAll
    static void start() {
        server = new MongoServer(new MemoryBackend());
        // bind() starts the in-memory server listening and returns its address, so the client
        // needs no external MongoDB.
        client = new MongoClient(new ServerAddress(server.bind()));
        DBCollection source = client.getDB("shop").getCollection("items");
        DBCollection target = client.getDB("backup").getCollection("items");
        source.insert(item(1, "pen", 2, "a", "b").append("size", new BasicDBObject("w", 1).append("h", 2)));
        target.insert(item(1, "pen", 2, "a", "b").append("size", new BasicDBObject("w", 1).append("h", 2)));
        // Pair 2 differs in each way the trees can mark: name only in the source, price changed,
        // tags one element longer in the target, nested size.h changed, extra only in the target.
        source.insert(item(2, "ink", 5, "a").append("size", new BasicDBObject("w", 1).append("h", 2)));
        target.insert(new BasicDBObject("_id", 2).append("price", 6).append("tags", Arrays.asList("a", "b"))
            .append("size", new BasicDBObject("w", 1).append("h", 3)).append("extra", true));
        // 3 exists only in the source and 4 only in the target, giving one row of each one-sided
        // kind.
        source.insert(item(3, "cap", 1));
        target.insert(item(4, "box", 1));
        // Adds five identical pairs, 5 to 9, bringing the rows to nine; with a page size of 4 that
        // makes three pages.
        for (int i = 5; i <= 9; i++) {
            source.insert(item(i, "item " + i, i));
            target.insert(item(i, "item " + i, i));
        }
        display = Display.getDefault();
        window = new AppWindow();
        // With blocking off, open() returns at once instead of running the window's event loop;
        // the tests pump the display themselves through waitFor and expand.
        window.setBlockOnOpen(false);
        window.open();
        ConnectionInfo local = new ConnectionInfo();
        local.setName("local");
        local.setServerAddresses(Arrays.asList("127.0.0.1"));
        window.setConnection(new Connection(local, client));
    }

    /**
     * Builds _id, name, price and tags in that order; with no tags the array is empty rather than
     * absent, so tags still appears as a field.
     */
    static BasicDBObject item(int id, String name, int price, String... tags) {
        return new BasicDBObject("_id", id).append("name", name).append("price", price).append("tags", Arrays.asList(tags));
    }

    @AfterEach
    void noLicence() {
        // Runs after every test so a PRO licence set by openComparison cannot leak into a test
        // that expects none, such as the trial-dialog one.
        AppCore.setLicense(License.NONE);
    }

    @AfterAll
    static void stop() {
        window.close();
        client.close();
        server.shutdownNow();
    }

    static CollectionInfo info(String database, String filter) {
        // Describes the items collection of the given database with a query filter; the first and
        // last constructor arguments are left null and empty.
        return new CollectionInfo(null, database, "items", filter, "");
    }

    @Test
    void rowsMatchTheDocumentsById() {
        Connection connection = new Connection(null, client);
        // The source filter excludes _id 5, so target document 5 has no partner and comes out
        // target-only although both collections hold it.
        List<SyncRow> rows = CompareSyncDialog.matchRows(connection, info("shop", "{ _id: { $ne: 5 } }"), connection, info("backup", "{}"));
        // Matched and source-only rows follow the source's order; target-only rows come after them
        // in the target's order, 4 before 5.
        assertEquals(List.of("1 1 IDENTICAL", "2 2 DIFFERING", "3 null SOURCE_ONLY", "6 6 IDENTICAL", "7 7 IDENTICAL", "8 8 IDENTICAL",
            "9 9 IDENTICAL", "null 4 TARGET_ONLY", "null 5 TARGET_ONLY"),
            rows.stream().map(r -> r.getSourceId() + " " + r.getTargetId() + " " + r.getDiffState()).collect(Collectors.toList()));
    }

    @Test
    void withoutALicenceTheItemShowsTheTrialDialogAndOpensNothing() {
        // Remembers the tab count so the end can show that no comparison tab was added.
        int tabs = tabFolder().getItemCount();
        List<String> seen = new ArrayList<>();
        // Queued before runMenuItem because the trial dialog is modal: the selection handler does
        // not return until it closes, and this timer fires inside the dialog's event loop.
        display.timerExec(300, () -> {
            Shell dialog = display.getActiveShell();
            seen.add(dialog.getText());
            press(find(dialog, Button.class, b -> b.getText().equals("Close")));
        });
        runMenuItem();
        assertEquals(List.of("Compare & Sync"), seen);
        assertEquals(tabs, tabFolder().getItemCount());
    }

    @Test
    void theTabShowsThePairsWithTheirDifferencesMarked() {
        SyncViewContainer view = openComparison();
        // The tab applies no filter, so all nine rows, 5 included, fit on the first page.
        assertEquals("Documents 1 to 9", pageText(view));
        Tree source = view.sourcePane.getTreeView().getTree();
        Tree target = view.targetPane.getTreeView().getTree();
        // Rows line up index by index across the two trees: a one-sided row shows a placeholder
        // text in the other tree, and target-only document 4 sits last in both.
        assertEquals(List.of("1", "2", "3", "5", "6", "7", "8", "9", "No source matched"), texts(source.getItems(), 0));
        assertEquals(List.of("1", "2", "No target matched", "5", "6", "7", "8", "9", "4"), texts(target.getItems(), 0));
        // State names carry the side they are drawn on, so the source tree's placeholder for
        // document 4 is TARGET_ONLY_SOURCE_SIDE.
        assertEquals(List.of(DiffState.IDENTICAL, DiffState.DIFFERING_SOURCE_SIDE, DiffState.SOURCE_ONLY_SOURCE_SIDE),
            List.of(state(source.getItem(0)), state(source.getItem(1)), state(source.getItem(2))));
        assertEquals(DiffState.TARGET_ONLY_SOURCE_SIDE, state(source.getItem(8)));

        // expanding a document in one tree expands its counterpart in the other
        expand(source, source.getItem(1));
        TreeItem sourceDoc = source.getItem(1);
        TreeItem targetDoc = target.getItem(1);
        assertTrue(targetDoc.getExpanded());
        // Fields are the union of both documents; a field missing on one side still gets a row
        // with an empty value, so both lists have six entries and pair by position.
        assertEquals(List.of("_id|2", "name|ink", "price|5", "tags|[ 1 elements ]", "size|{ 2 fields }", "extra|"),
            rows(sourceDoc.getItems()));
        assertEquals(List.of("_id|2", "name|", "price|6", "tags|[ 2 elements ]", "size|{ 2 fields }", "extra|true"),
            rows(targetDoc.getItems()));
        // _id equal, name only in the source, price, tags and size changed, extra only in the
        // target.
        assertEquals(List.of(DiffState.IDENTICAL, DiffState.SOURCE_ONLY_SOURCE_SIDE, DiffState.DIFFERING_SOURCE_SIDE,
            DiffState.DIFFERING_SOURCE_SIDE, DiffState.DIFFERING_SOURCE_SIDE, DiffState.TARGET_ONLY_SOURCE_SIDE),
            Arrays.stream(sourceDoc.getItems()).map(CompareSyncTest::state).collect(Collectors.toList()));
        // Target-side items are coloured in column 1 by the _TARGET_SIDE variant; item 2 is price
        // and item 5 is extra.
        assertEquals(DocumentTreeView.getStateColor(DiffState.DIFFERING_TARGET_SIDE), targetDoc.getItem(2).getBackground(1));
        assertEquals(DocumentTreeView.getStateColor(DiffState.TARGET_ONLY_TARGET_SIDE), targetDoc.getItem(5).getBackground(1));
        // An identical field has no highlight, so getStateColor gives null for its state.
        assertNull(DocumentTreeView.getStateColor(state(sourceDoc.getItem(0))));

        // array elements pair by index, nested documents by name
        expand(target, targetDoc.getItem(3));
        expand(target, targetDoc.getItem(4));
        // Source tags hold one element and target tags two, so the source shows an empty [1] to
        // pair with the target's second element, although the expand was done on the target tree.
        assertEquals(List.of("[0]|a", "[1]|"), rows(sourceDoc.getItem(3).getItems()));
        assertEquals(List.of(DiffState.IDENTICAL, DiffState.TARGET_ONLY_TARGET_SIDE),
            Arrays.stream(targetDoc.getItem(3).getItems()).map(CompareSyncTest::state).collect(Collectors.toList()));
        assertEquals(List.of("w|1", "h|2"), rows(sourceDoc.getItem(4).getItems()));
        // Nested size pairs w with w and h with h; only h differs, 2 against 3.
        assertEquals(DiffState.DIFFERING_TARGET_SIDE, state(targetDoc.getItem(4).getItem(1)));

        // selecting a differing source document offers to sync it to the target
        source.setSelection(sourceDoc);
        // setSelection fires no Selection event in SWT, so the event is sent by hand for the view
        // to update its buttons.
        source.notifyListeners(SWT.Selection, new Event());
        assertTrue(view.syncSelectedToTargetButton.isEnabled());
        // An identical field such as _id has nothing to sync, so the button is disabled again.
        source.setSelection(sourceDoc.getItem(0));
        source.notifyListeners(SWT.Selection, new Event());
        assertFalse(view.syncSelectedToTargetButton.isEnabled());

        view.setMessage("Compared");
        // setMessage shows its text as a Label somewhere inside the view.
        assertNotNull(find(view, Label.class, l -> l.getText().equals("Compared")));
    }

    @Test
    void theRowTypeFilterAndDifferingFieldsOnly() throws Exception {
        SyncViewContainer view = openComparison();
        Tree source = view.sourcePane.getTreeView().getTree();
        Tree target = view.targetPane.getTreeView().getTree();

        // After this first toggle only the one-sided rows 3 and 4 remain, two rows in all.
        toggle(view, "differingItem");
        // The page is refiltered through the display queue, so the label is polled rather than
        // asserted at once.
        waitFor(() -> pageText(view).equals("Documents 1 to 2"));
        assertEquals(List.of("3", "No source matched"), texts(source.getItems(), 0));
        // Toggling noSourceItem drops the row without a source (4), leaving 3, whose target side
        // shows the placeholder.
        toggle(view, "noSourceItem");
        waitFor(() -> pageText(view).equals("Documents 1 to 1"));
        assertEquals(List.of("No target matched"), texts(target.getItems(), 0));
        toggle(view, "noTargetItem");
        // With every row hidden the label shows dashes for both ends of the range.
        waitFor(() -> pageText(view).equals("Documents -- to --"));
        toggle(view, "differingItem");
        toggle(view, "noSourceItem");
        toggle(view, "noTargetItem");
        waitFor(() -> pageText(view).equals("Documents 1 to 9"));

        // Showing only differing fields drops document 2's identical _id on both sides and leaves
        // identical document 1 with no field children.
        toggle(view, "showDifferingOnlyItem");
        expand(source, source.getItem(1));
        assertEquals(List.of("name", "price", "tags", "size", "extra"), texts(source.getItem(1).getItems(), 0));
        assertEquals(List.of("name", "price", "tags", "size", "extra"), texts(target.getItem(1).getItems(), 0));
        assertEquals(0, source.getItem(0).getItemCount(), "an identical document shows no fields");
        toggle(view, "showDifferingOnlyItem");
        expand(source, source.getItem(0));
        // With the option off again, document 1 shows all five fields: _id, name, price, tags and
        // size.
        assertEquals(5, source.getItem(0).getItemCount());
    }

    @Test
    void pagesMoveThroughTheRowsAndAPairThatIsGoneSaysSo() {
        SyncViewContainer view = openComparison();
        Tree source = view.sourcePane.getTreeView().getTree();
        // setText alone sends no DefaultSelection, so the event is fired to apply the page size of
        // 4.
        view.pageSizeCombo.setText("4");
        view.pageSizeCombo.notifyListeners(SWT.DefaultSelection, new Event());
        waitFor(() -> pageText(view).equals("Documents 1 to 4"));
        press(view, "Show next page of results");
        waitFor(() -> pageText(view).equals("Documents 5 to 8"));
        // Rows 5 to 8 are documents 6 to 9, because row 4 is document 5 and target-only 4 is
        // ordered last.
        assertEquals(List.of("6", "7", "8", "9"), texts(source.getItems(), 0));
        press(view, "Show next page of results");
        waitFor(() -> pageText(view).equals("Documents 9 to 9"));
        // Nine rows at four per page leave one row for the third page, target-only document 4.
        assertEquals(List.of("4"), texts(view.targetPane.getTreeView().getTree().getItems(), 0));
        assertFalse(toolItem(view, "Show next page of results").isEnabled(), "no page after the last one");
        assertTrue(toolItem(view, "Refresh current page of results").isEnabled());
        press(view, "Show previous page of results");
        waitFor(() -> pageText(view).equals("Documents 5 to 8"));
        press(view, "Show first page of results");
        waitFor(() -> pageText(view).equals("Documents 1 to 4"));

        // documents deleted on both sides after the page was shown
        client.getDB("shop").getCollection("items").remove(new BasicDBObject("_id", 5));
        client.getDB("backup").getCollection("items").remove(new BasicDBObject("_id", 5));
        try {
            // re-reading the row leaves it as it is, as neither document can be read
            view.showDocument(view.sourceDocs.get(3));
            assertEquals("5", source.getItem(3).getText(0));
            // A refresh re-runs the page query and marks the vanished pair with a not-present text
            // on both sides.
            press(view, "Refresh current page of results");
            waitFor(() -> "'5' not present".equals(source.getItem(3).getText(0)));
            assertEquals("'5' not present", view.targetPane.getTreeView().getTree().getItem(3).getText(0));
        }
        finally {
            // Puts document 5 back on both sides because the server is shared by the later tests
            // of the class.
            client.getDB("shop").getCollection("items").insert(item(5, "item 5", 5));
            client.getDB("backup").getCollection("items").insert(item(5, "item 5", 5));
        }
    }

    /**
     * Tools > Compare & Sync... with a PRO licence, shop.items (or the collection) against backup.items.
     */
    static SyncViewContainer openComparison() {
        return openComparison("items");
    }

    /**
     * Sets a PRO licence so the menu item opens the collection dialog rather than the trial
     * dialog, and queues the dialog's answers before runMenuItem blocks in it.
     */
    static SyncViewContainer openComparison(String collection) {
        AppCore.setLicense(new License(Edition.PRO, false, true));
        display.timerExec(300, () -> {
            Shell dialog = display.getActiveShell();
            List<Combo> combos = new ArrayList<>();
            // The combos are taken in tree order and filled as source database, source collection,
            // target database, target collection.
            collect(dialog, Combo.class, c -> true, combos);
            combos.get(0).setText("shop");
            combos.get(1).setText(collection);
            combos.get(2).setText("backup");
            combos.get(3).setText(collection);
            press(find(dialog, Button.class, b -> b.getText().equals("OK")));
        });
        runMenuItem();
        // The new comparison tab is the selected one, and its control is the view itself.
        SyncViewContainer view = (SyncViewContainer) tabFolder().getSelection().getControl();
        // The tab title joins the two database.collection names with a separator character.
        assertEquals("shop." + collection + " \u27f7 backup." + collection, tabFolder().getSelection().getText());
        // Waits for the first page to load; the end of its range depends on the data.
        waitFor(() -> pageText(view).startsWith("Documents 1 to"));
        return view;
    }

    private static void runMenuItem() {
        // Menu texts carry SWT mnemonics: a single & marks the access key and && is a literal
        // ampersand; get() fails if the menu or item is missing.
        Menu tools = Arrays.stream(window.getShell().getMenuBar().getItems()).filter(i -> i.getText().equals("&Tools")).findFirst().get().getMenu();
        MenuItem item = Arrays.stream(tools.getItems()).filter(i -> i.getText().equals("Compare && &Sync...")).findFirst().get();
        item.notifyListeners(SWT.Selection, new Event());
    }

    private static CTabFolder tabFolder() {
        // Relies on the results view's first child being the tab folder that holds the comparison
        // tabs.
        return (CTabFolder) window.getResultsView().getChildren()[0];
    }

    private static void toggle(SyncViewContainer view, String name) throws Exception {
        // The filter menu items are private fields of the view, reached by reflection through
        // their field names.
        java.lang.reflect.Field field = SyncViewContainer.class.getDeclaredField(name);
        field.setAccessible(true);
        MenuItem item = (MenuItem) field.get(view);
        // setSelection on a MenuItem fires no event, so Selection is sent by hand after flipping
        // the check.
        item.setSelection(!item.getSelection());
        item.notifyListeners(SWT.Selection, new Event());
    }

    static void press(SyncViewContainer view, String toolTip) {
        toolItem(view, toolTip).notifyListeners(SWT.Selection, new Event());
    }

    private static ToolItem toolItem(SyncViewContainer view, String toolTip) {
        List<ToolBar> bars = new ArrayList<>();
        collect(view, ToolBar.class, b -> true, bars);
        // Searches every toolbar inside the view and takes the first item whose tooltip matches
        // exactly; get() throws if none does.
        return bars.stream().flatMap(b -> Arrays.stream(b.getItems())).filter(i -> toolTip.equals(i.getToolTipText())).findFirst().get();
    }

    static void press(Button button) {
        button.notifyListeners(SWT.Selection, new Event());
    }

    static void expand(Tree tree, TreeItem item) {
        Event expand = new Event();
        expand.item = item;
        // The Expand event lets the tree's listener fill the item's children, which setExpanded
        // alone would not send; the loop then drains pending events so the paired tree has
        // followed before the caller looks.
        tree.notifyListeners(SWT.Expand, expand);
        item.setExpanded(true);
        while (display.readAndDispatch()) {
        }
    }

    static String pageText(SyncViewContainer view) {
        Label label = find(view, Label.class, l -> l.getText().startsWith("Documents "));
        // An empty string rather than null keeps conditions such as equals or startsWith from
        // throwing while the label does not exist yet.
        return label == null ? "" : label.getText();
    }

    static DiffState state(TreeItem item) {
        // The item's data must be the Field it shows; any other data fails the cast.
        return ((Field) item.getData()).getDiffState();
    }

    static List<String> texts(TreeItem[] items, int column) {
        return Arrays.stream(items).map(i -> i.getText(column)).collect(Collectors.toList());
    }

    private static List<String> rows(TreeItem[] items) {
        // Joins column 0 and column 1 as key|value, for example price|5.
        return Arrays.stream(items).map(i -> i.getText(0) + "|" + i.getText(1)).collect(Collectors.toList());
    }

    static void waitFor(BooleanSupplier condition) {
        // Allows 10 seconds; each pass runs one pending event or sleeps until one arrives, then
        // checks again, failing with timed out once past the deadline.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue(System.currentTimeMillis() < end, "timed out");
            if (!display.readAndDispatch()) {
                display.sleep();
            }
        }
    }

    static <T extends Control> T find(Control root, Class<T> type, Predicate<T> test) {
        List<T> found = new ArrayList<>();
        collect(root, type, test, found);
        // Returns the first match in depth-first order, the root before its children, or null when
        // nothing matches.
        return found.isEmpty() ? null : found.get(0);
    }

    static <T extends Control> void collect(Control root, Class<T> type, Predicate<T> test, List<T> found) {
        // The root itself is tested, so a matching root is returned; only Composites are descended
        // into.
        if (type.isInstance(root) && test.test(type.cast(root))) {
            found.add(type.cast(root));
        }
        if (root instanceof Composite) {
            for (Control child : ((Composite) root).getChildren()) {
                collect(child, type, test, found);
            }
        }
    }
}
