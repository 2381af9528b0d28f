/*
 * Drives the export and copy-view wizards of the main window against a stub MongoDB server that
 * holds five items, with the initial page size set to 2 so the cursor tab shows pages. runWizard
 * queues a timer driver before choosing the menu item: the wizard is modal, so the item's
 * selection returns only after the wizard closes, and in the meantime the driver runs one page
 * step per tick, first closing and recording any message dialog. export and copyView supply the
 * steps for their wizards, and wizardShell finds the wizard through the data object of its shell.
 * The tests share the window and its selected tab, so the shell-tab test selects the first tab
 * again at the end.
 */
package t3.dataman.actions;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import org.bson.Document;

import com.mongodb.BasicDBObject;
import com.mongodb.DBCollection;
import com.mongodb.MongoClient;
import com.mongodb.ServerAddress;

import de.bwaldvogel.mongo.MongoServer;
import t3.common.lic.License;
import t3.dataman.actions.shell.DataExecutor;
import t3.stubs.MongoServerStub;
import t3.utils.AppCore;
import t3.utils.Edition;
import t3.utils.collection.QueryCollection;
import t3.utils.connman.Connection;
import t3.utils.gui.wizard.WizardHostDialog;
import t3.utils.query.FindQuery;
import t3.utils.settings.WindowStateRegistry;

class ExportWizardTest {
    static MongoServer server;
    static MongoClient client;
    static AppWindow window;
    /**
     * Holds the registry's page size so stop can put it back, since the registry instance outlives
     * this class.
     */
    static int savedPageSize;

    @BeforeAll
    static void start() {
        server = new MongoServer(new MongoServerStub.StubBackend());
        client = new MongoClient(new ServerAddress(server.bind()));
        DBCollection items = client.getDB("shop").getCollection("items");
        for (int i = 1; i <= 5; i++) {
            items.insert(new BasicDBObject("_id", i).append("name", "item " + i));
        }
        savedPageSize = WindowStateRegistry.getInstance().getInitialPageSize();
        // With 2 documents per page, the cursor tab over 5 items shows documents 1 to 2 first,
        // then 3 to 4.
        WindowStateRegistry.getInstance().setInitialPageSize(2);
        Display.getDefault();
        window = new AppWindow();
        window.setBlockOnOpen(false);
        window.open();
        Connection connection = new Connection(null, client);
        window.setConnection(connection);
        // Opens the cursor tab that the SQL export test exports from and then pages through.
        window.getResultsView().openCursor(items.find(), new QueryCollection(new FindQuery(connection, "shop", "items")));
    }

    @AfterAll
    static void stop() {
        AppCore.setLicense(License.NONE);
        window.close();
        WindowStateRegistry.getInstance().setInitialPageSize(savedPageSize);
        client.close();
        server.shutdownNow();
    }

    /**
     * Searches below parent, not parent itself; text narrows only buttons, compared with
     * ampersands removed so "Next >" matches "&Next >", and with a non-null text no other control
     * type matches.
     */
    private static <T extends Control> List<T> find(Composite parent, Class<T> type, String text) {
        List<T> found = new ArrayList<>();
        for (Control c : parent.getChildren()) {
            if (type.isInstance(c) && (text == null || (c instanceof Button && ((Button) c).getText().replace("&", "").equals(text)))) {
                found.add(type.cast(c));
            }
            if (c instanceof Composite) {
                found.addAll(find((Composite) c, type, text));
            }
        }
        return found;
    }

    private static void press(Button button) {
        // notifyListeners does not change a radio's selection, so every sibling is cast to Button
        // and set by hand, leaving only the pressed one selected; the parent must therefore hold
        // only buttons.
        if ((button.getStyle() & SWT.RADIO) != 0) {
            Arrays.stream(button.getParent().getChildren()).forEach(b -> ((Button) b).setSelection(b == button));
        }
        button.notifyListeners(SWT.Selection, new Event());
    }

    /**
     * Chooses the menu item, then goes through the wizard's pages as a person does: each step on
     * the page then shown, and the wizard closed at the end if it is still open. Each message
     * dialog on the way is closed and its text kept.
     */
    private static List<String> runWizard(int menu, String itemText, Runnable... pages) {
        Display display = Display.getDefault();
        List<String> messages = new ArrayList<>();
        // A mutable copy, so steps can be taken off the front and the list cleared.
        List<Runnable> steps = new ArrayList<>(Arrays.asList(pages));
        steps.add(() -> {
            // Still open when the wizard refused to finish.
            if (wizardShell() != null) {
                ((WizardHostDialog) wizardShell().getData()).close();
            }
        });
        Runnable driver = new Runnable() {
            @Override
            public void run() {
                // A message dialog is handled before any step: its labels are kept, it is closed,
                // and the driver tries again in 100 ms.
                for (Shell shell : display.getShells()) {
                    if (shell.getData() instanceof MessageDialog) {
                        find(shell, Label.class, null).forEach(label -> messages.add(label.getText()));
                        ((MessageDialog) shell.getData()).close();
                        display.timerExec(100, this);
                        return;
                    }
                }
                // Once no steps remain the driver stops rescheduling itself.
                if (!steps.isEmpty()) {
                    // Scheduled first: a step may open a modal dialog and so not return yet.
                    display.timerExec(100, this);
                    steps.remove(0).run();
                }
            }
        };
        // The first tick comes 300 ms later, by which time the modal wizard has been opened.
        display.timerExec(300, driver);
        MenuItem item = Arrays.stream(window.getShell().getMenuBar().getItem(menu).getMenu().getItems()).filter(i -> i.getText().equals(itemText)).findFirst().get();
        assertTrue(item.isEnabled());
        // Blocks in the wizard's modal loop while the driver works through the steps.
        item.notifyListeners(SWT.Selection, new Event());
        // A step left when the wizard closed itself would close the next one.
        steps.clear();
        return messages;
    }

    /**
     * File > Export... on the selected tab, in the format to the file.
     */
    private static List<String> export(Path file, String format) {
        // Three pages: the format radio, then File as the target, then the path and Finish.
        return runWizard(0, "&Export...", () -> {
            press(find(wizardShell(), Button.class, format).get(0));
            press(find(wizardShell(), Button.class, "Next >").get(0));
        }, () -> {
            press(find(wizardShell(), Button.class, "File").get(0));
            press(find(wizardShell(), Button.class, "Next >").get(0));
        }, () -> {
            find(wizardShell(), Text.class, null).get(0).setText(file.toString());
            press(find(wizardShell(), Button.class, "Finish").get(0));
        });
    }

    /**
     * Tools > Copy View... from the view to the database and name given.
     */
    private static List<String> copyView(String view, String database, String name) {
        // Menu 2 holds Copy View; the first page takes the source database and view, and the
        // second the target.
        return runWizard(2, "Copy &View...", () -> {
            find(wizardShell(), Combo.class, null).get(0).setText("shop");
            find(wizardShell(), Combo.class, null).get(1).setText(view);
            press(find(wizardShell(), Button.class, "Next >").get(0));
        }, () -> {
            // Indices 2 and 3, because the search across the shell also counts the first page's
            // two combos.
            find(wizardShell(), Combo.class, null).get(2).setText(database);
            find(wizardShell(), Combo.class, null).get(3).setText(name);
            press(find(wizardShell(), Button.class, "Finish").get(0));
        });
    }

    private static Shell wizardShell() {
        // Null when no wizard is open.
        return Arrays.stream(Display.getDefault().getShells()).filter(s -> s.getData() instanceof WizardHostDialog).findFirst().orElse(null);
    }

    @Test
    void exportsACursorTabToSqlWithAProLicenceAndTheTabPagesOn(@TempDir Path dir) throws Exception {
        Path file = dir.resolve("items.sql");
        // Without a license the SQL export is refused with a message, and no file is written.
        List<String> refused = export(file, "SQL");
        assertTrue(refused.stream().anyMatch(m -> m.contains("SQL Export is only available in")), refused.toString());
        assertFalse(Files.exists(file));

        AppCore.setLicense(new License(Edition.PRO, false, true));
        List<String> done = export(file, "SQL");
        // All 5 documents are exported, not only the 2 shown on the first page.
        assertTrue(done.contains("5 documents exported to " + file + "."), done.toString());
        String sql = new String(Files.readAllBytes(file), StandardCharsets.UTF_8);
        assertTrue(sql.contains("CREATE TABLE \"items\" (\n    \"_id\" INTEGER NOT NULL,\n    \"name\" TEXT,\n    PRIMARY KEY (\"_id\")\n);"));
        for (int i = 1; i <= 5; i++) {
            assertTrue(sql.contains("VALUES (" + i + ", 'item " + i + "');\n"), sql);
        }

        // The documents the export read from the tab's cursor are the tab's next pages.
        Composite panel = (Composite) find(window.getShell(), CTabFolder.class, null).get(0).getSelection().getControl();
        // The tab's first page showed documents 1 to 2, so Next > now shows 3 to 4 of 5.
        press(find(panel, Button.class, "Next >").get(0));
        assertEquals("Documents 3 to 4 of 5", find(panel, Label.class, null).get(0).getText());
    }

    private static Document collectionInfo(String database, String name) {
        // The collection's entry from listCollections, or null if no such name exists in the
        // database.
        return client.getDatabase(database).listCollections().filter(new Document("name", name)).first();
    }

    @Test
    void copiesAViewsDefinitionToAnotherDatabaseAndRefusesWhatIsNoView() {
        List<BasicDBObject> pipeline = List.of(new BasicDBObject("$match", new BasicDBObject("_id", new BasicDBObject("$lte", 2))));
        // Creates the view firstTwo over items, matching _id values up to 2.
        client.getDB("shop").command(new BasicDBObject("create", "firstTwo").append("viewOn", "items").append("pipeline", pipeline));

        assertTrue(copyView("firstTwo", "backup", "firstTwo").contains("1 view copied."));
        Document copy = collectionInfo("backup", "firstTwo");
        assertEquals("view", copy.get("type"));
        // For a view, the options hold its source and pipeline, so equal options mean the
        // definition was copied unchanged.
        assertEquals(collectionInfo("shop", "firstTwo").get("options"), copy.get("options"));

        // Copying again to the same name, which the first copy has taken, is refused.
        assertTrue(copyView("firstTwo", "backup", "firstTwo").stream().anyMatch(m -> m.startsWith("The view was not copied.")));
        // A name that is no view is refused, and the target name is not created.
        assertTrue(copyView("firstTw", "backup", "other").contains("shop.firstTw is not a view."));
        assertNull(collectionInfo("backup", "other"));
    }

    @Test
    void exportsTheDocumentsOfAShellTabIntoANewFolder(@TempDir Path dir) throws Exception {
        // Points the shell tab at the mongosh install under target.
        WindowStateRegistry.getInstance().setExecutablePath(DataExecutor.EXECUTABLE,
                Paths.get("target/mongosh/node_modules/.bin/mongosh").toAbsolutePath().toString());
        MenuItem shellItem = Arrays.stream(window.getShell().getMenuBar().getItem(2).getMenu().getItems()).filter(i -> i.getText().equals("&IntelliShell")).findFirst().get();
        shellItem.notifyListeners(SWT.Selection, new Event());
        CTabFolder tabs = find(window.getShell(), CTabFolder.class, null).get(0);
        find((Composite) tabs.getSelection().getControl(), StyledText.class, null).get(0).setText("use shop\ndb.items.find({_id: {$gt: 3}})");
        press(find((Composite) tabs.getSelection().getControl(), Button.class, "Execute").get(0));
        // Waits up to 60 seconds, pumping events, until the selected tab is titled "Array", as the
        // shell's results are shown in it.
        for (long end = System.currentTimeMillis() + 60000; !tabs.getSelection().getText().equals("Array") && System.currentTimeMillis() < end; ) {
            if (!Display.getDefault().readAndDispatch()) {
                Thread.sleep(10);
            }
        }
        // The folder "none" does not exist yet, so the export must create it.
        Path file = dir.resolve("none/items.json");
        List<String> done = export(file, "JSON");
        assertTrue(done.contains("2 documents exported to " + file + "."), done.toString());
        // Only _id 4 and 5 pass the $gt 3 filter, written one JSON document per line.
        assertEquals("{\"_id\": 4, \"name\": \"item 4\"}\n{\"_id\": 5, \"name\": \"item 5\"}\n", new String(Files.readAllBytes(file), StandardCharsets.UTF_8));
        // The other test exports the first tab.
        tabs.setSelection(0);
        // setSelection sends no event, so Selection is fired to let the window react to the change
        // of tab.
        tabs.notifyListeners(SWT.Selection, new Event());
    }
}
