/*
 * Exercises the shell editor tab end to end: an external MongoDB shell executable runs the typed
 * code against an in-memory server, and each result comes back as a new results tab. Setup opens
 * the application window without blocking and gives it a connection to the server; the tab itself
 * is opened through its Tools menu item. Results arrive asynchronously, so waitFor pumps the SWT
 * event loop until a condition holds, and the assertions count tabs relative to the number present
 * before each run.
 */
package t3.dataman.results;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.mongodb.MongoClient;
import com.mongodb.ServerAddress;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;
import t3.dataman.actions.AppWindow;
import t3.dataman.actions.shell.DataExecutor;
import t3.utils.connman.Connection;
import t3.utils.settings.WindowStateRegistry;

/**
 * The IntelliShell tab end to end, with mongosh 1.10.6 (installed by .ci/run, see the README)
 * against the in-process server.
 */
class ShellEditorPanelTest {
    /**
     * Made absolute, since this path is later stored as the executable setting and must not depend
     * on the working directory.
     */
    static final Path MONGOSH = Paths.get("target/mongosh/node_modules/.bin/mongosh").toAbsolutePath();
    static MongoServer server;
    static MongoClient client;
    static Display display;
    static AppWindow window;
    static ResultsView view;

    @BeforeAll
    static void start() {
        server = new MongoServer(new MemoryBackend());
        client = new MongoClient(new ServerAddress(server.bind()));
        display = Display.getDefault();
        window = new AppWindow();
        window.setBlockOnOpen(false);
        window.open();
        window.setConnection(new Connection(null, client));
        view = window.getResultsView();
    }

    @AfterAll
    static void stop() {
        window.close();
        client.close();
        server.shutdownNow();
    }

    private static ShellEditorPanel openShellTab() {
        // Menu texts are matched with their mnemonic ampersand; get() fails the test if the menu
        // or item is missing.
        Menu tools = Arrays.stream(window.getShell().getMenuBar().getItems()).filter(i -> i.getText().equals("&Tools")).findFirst().get().getMenu();
        MenuItem item = Arrays.stream(tools.getItems()).filter(i -> i.getText().equals("&IntelliShell")).findFirst().get();
        item.notifyListeners(SWT.Selection, new Event());
        // Selecting the item opens and selects the new tab, so the current selection is the shell
        // panel.
        return (ShellEditorPanel) view.tabFolder.getSelection().getControl();
    }

    private static void execute(ShellEditorPanel panel, String code) {
        panel.editor.setText(code);
        // Execution carries on in the background after this returns, so callers follow it with
        // waitFor.
        panel.executeButton.notifyListeners(SWT.Selection, new Event());
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Sixty-second deadline. readAndDispatch handles pending events, including work posted
        // from background threads; a 10 ms sleep when the queue is empty avoids a busy spin, and
        // the final assert fails with "timed out" if the condition still does not hold.
        long end = System.currentTimeMillis() + 60000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            if (!display.readAndDispatch()) {
                Thread.sleep(10);
            }
        }
        assertTrue(condition.getAsBoolean(), "timed out");
    }

    private static List<String> rows(CTabItem tab) {
        // Each top row is expanded through an Expand event so its children exist, then written as
        // the row label followed by "name value" pairs of its fields.
        Tree tree = (Tree) Arrays.stream(((Composite) tab.getControl()).getChildren()).filter(c -> c instanceof Tree).findFirst().get();
        return Arrays.stream(tree.getItems()).map(row -> {
            Event expand = new Event();
            expand.item = row;
            tree.notifyListeners(SWT.Expand, expand);
            return row.getText(0) + " " + Arrays.stream(row.getItems()).map(field -> field.getText(0) + " " + field.getText(1)).collect(Collectors.joining(" "));
        }).collect(Collectors.toList());
    }

    @Test
    void insertFindAndAggregateShowTheirResultsAndASyntaxErrorComesBackAsText() throws Exception {
        // without a shell executable the tab tells where to set one
        WindowStateRegistry.getInstance().setExecutablePath(DataExecutor.EXECUTABLE, "");
        ShellEditorPanel panel = openShellTab();
        execute(panel, "db.c.find()");
        // The message label starts empty, so any text shows the attempt has ended.
        waitFor(() -> !panel.messageLabel.getText().isEmpty());
        assertEquals(ShellEditorPanel.HELP, panel.messageLabel.getText());

        // The executable must already be installed; otherwise the test stops here with install
        // instructions.
        assertTrue(Files.isExecutable(MONGOSH), "mongosh 1.10.6 is missing at " + MONGOSH
                + ": install it with npm install --prefix target/mongosh mongosh@1.10.6 (.ci/run does)");
        WindowStateRegistry.getInstance().setExecutablePath(DataExecutor.EXECUTABLE, MONGOSH.toString());
        // The script below yields exactly three new tabs: the insert result, the find result and
        // the aggregate result.
        int tabs = view.tabFolder.getItemCount();
        // use runs in the tab, the aggregate through the driver, the rest in the shell
        execute(panel, "use shop\ndb.c.insertOne({a: 1})\ndb.c.find({}, {_id: 0})\n"
                + "db.c.aggregate([{$group: {_id: null, n: {$sum: 1}}}])");
        waitFor(() -> view.tabFolder.getItemCount() == tabs + 3);
        CTabItem[] items = view.tabFolder.getItems();
        // The use line switched the panel's database selection as well.
        assertEquals("shop", panel.databaseCombo.getText());
        assertEquals(1, client.getDB("shop").getCollection("c").count());

        assertEquals("Document", items[tabs].getText());
        // insertedId is a generated id that changes on every run, so only the prefix is compared.
        assertTrue(rows(items[tabs]).get(0).startsWith("(1) acknowledged true insertedId "));
        assertEquals("Array", items[tabs + 1].getText());
        // Excluding _id leaves one array element with the single field a = 1.
        assertEquals(List.of("[0] a 1"), rows(items[tabs + 1]));
        assertEquals("shop.c", items[tabs + 2].getText());
        assertTrue(items[tabs + 2].getControl() instanceof ResultsCursorDocsPanel);
        // Grouping the one document under a null key counts n = 1.
        assertEquals(List.of("(1) _id null n 1"), rows(items[tabs + 2]));

        // the shell keeps its state between requests
        view.tabFolder.setSelection(0);
        // The last line has a syntax error, and the whole request then produces a single Text tab
        // holding the shell's output.
        execute(panel, "var doc = db.c.findOne({}, {_id: 0})\ndoc.a + 41\ndb.c.find(})");
        waitFor(() -> view.tabFolder.getItemCount() == tabs + 4);
        CTabItem text = view.tabFolder.getItems()[tabs + 3];
        assertEquals("Text", text.getText());
        String output = ((StyledText) text.getControl()).getText();
        assertTrue(output.contains("SyntaxError"), output);

        execute(panel, "var doc = db.c.findOne({}, {_id: 0})\ndoc.a + 41");
        waitFor(() -> view.tabFolder.getItemCount() == tabs + 5);
        // The stored document has a = 1, so doc.a + 41 prints 42, shown as plain text.
        assertEquals("42", ((StyledText) view.tabFolder.getItems()[tabs + 4].getControl()).getText());

        // The shell tab's index is not tracked, so it is found by its control before being closed.
        CTabItem shellTab = Arrays.stream(view.tabFolder.getItems()).filter(t -> t.getControl() == panel).findFirst().get();
        shellTab.dispose();
        assertTrue(panel.isDisposed());
    }
}
