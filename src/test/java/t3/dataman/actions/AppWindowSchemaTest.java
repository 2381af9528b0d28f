/*
 * Drives the main window's Tools > Schema command against an in-memory MongoDB server, checking
 * both the licensed path, which opens a schema tab, and the unlicensed path, which shows a trial
 * dialog instead. One server, client and window are built once in start and shared by both tests,
 * and the license is reset to none after each test so a PRO license set by one test does not carry
 * over. chooseSchema queues a poller on the display timer before it fires the menu item, because
 * the dialog that opens is modal and the selection call returns only once the dialog closes, so
 * the handler does its work from inside that nested event loop.
 */
package t3.dataman.actions;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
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
import t3.utils.AppCore;
import t3.utils.Edition;
import t3.utils.connman.Connection;

class AppWindowSchemaTest {
    static MongoServer server;
    static MongoClient client;
    static Display display;
    static AppWindow window;

    @BeforeAll
    static void start() {
        server = new MongoServer(new MemoryBackend());
        client = new MongoClient(new ServerAddress(server.bind()));
        DBCollection people = client.getDB("shop").getCollection("people");
        // ann has an int age and an embedded address, while bob has a string age and no address,
        // so across these 2 documents "age" gets two types with a share of 0.5 each, and address
        // and address.city appear in only one document.
        people.insert(new BasicDBObject("name", "ann").append("age", 31).append("address", new BasicDBObject("city", "Bern")));
        people.insert(new BasicDBObject("name", "bob").append("age", "unknown"));
        // A second collection in the same database, so the collection combo lists two names once
        // "shop" is chosen.
        client.getDB("shop").getCollection("orders").insert(new BasicDBObject("n", 1));
        display = Display.getDefault();
        window = new AppWindow();
        // Without blocking, open returns at once, and the test pumps the display itself.
        window.setBlockOnOpen(false);
        window.open();
        window.setConnection(new Connection(null, client));
    }

    @AfterEach
    void noLicense() {
        // Resets the license after every test so the order in which tests run does not matter.
        AppCore.setLicense(License.NONE);
    }

    @AfterAll
    static void stop() {
        window.close();
        client.close();
        server.shutdownNow();
    }

    /**
     * Depth-first search that includes the control itself; results follow getChildren order, so
     * get(0) is the first match in tree order.
     */
    private static <T extends Control> List<T> find(Control control, Class<T> type) {
        List<T> found = new ArrayList<>();
        if (type.isInstance(control)) {
            found.add(type.cast(control));
        }
        if (control instanceof Composite) {
            for (Control child : ((Composite) control).getChildren()) {
                found.addAll(find(child, type));
            }
        }
        return found;
    }

    private static CTabFolder tabs() {
        return find(window.getResultsView(), CTabFolder.class).get(0);
    }

    /**
     * Chooses Tools > Schema...; the handler gets the dialog that opens over the window.
     */
    private static void chooseSchema(Consumer<Shell> handler) {
        // A one-slot array lets the lambda refer to itself so it can reschedule.
        Runnable[] poll = new Runnable[1];
        poll[0] = () -> {
            // The dialog is any visible shell other than the main window; until one shows, the
            // poll runs again every 50 ms.
            Shell dialog = Arrays.stream(display.getShells()).filter(s -> s != window.getShell() && s.isVisible()).findFirst().orElse(null);
            if (dialog == null) {
                display.timerExec(50, poll[0]);
            } else {
                handler.accept(dialog);
            }
        };
        // Queued before the menu fires, since the selection blocks in the modal dialog's loop
        // until the handler closes it.
        display.timerExec(50, poll[0]);
        // Menu texts keep their mnemonic ampersand, and get() throws if no such item exists.
        Menu tools = Arrays.stream(window.getShell().getMenuBar().getItems()).filter(i -> i.getText().equals("&Tools")).findFirst().get().getMenu();
        MenuItem schema = Arrays.stream(tools.getItems()).filter(i -> i.getText().equals("&Schema...")).findFirst().get();
        schema.notifyListeners(SWT.Selection, new Event());
    }

    @Test
    void theDialogShowsTheSchemaOfAFilledCollection() throws Exception {
        AppCore.setLicense(new License(Edition.PRO, false, true));
        List<String> collections = new ArrayList<>();
        chooseSchema(dialog -> {
            List<Combo> combos = find(dialog, Combo.class);
            combos.get(0).setText("shop");
            // Firing Selection after setText is what fills the second combo with the database's
            // collections, which are captured before one is chosen.
            combos.get(0).notifyListeners(SWT.Selection, new Event());
            collections.addAll(Arrays.asList(combos.get(1).getItems()));
            combos.get(1).setText("people");
            // With sample values kept, each type row gets a child row holding sample values, which
            // the assertions below read.
            find(dialog, Button.class).stream().filter(b -> b.getText().equals("Keep sample &values")).findFirst().get().setSelection(true);
            dialog.getDefaultButton().notifyListeners(SWT.Selection, new Event());
        });
        // Sorted so the check does not depend on the order the combo lists the names in.
        assertEquals(List.of("orders", "people"), collections.stream().sorted().collect(Collectors.toList()));

        Control panel = tabs().getSelection().getControl();
        // The run opens a new tab, selects it, and titles it with the namespace.
        assertEquals("Schema shop.people", tabs().getSelection().getText());
        Label label = find(panel, Label.class).get(0);
        // The schema is built in the background, so events are pumped for up to 10 seconds until
        // the status label begins with "Done", sleeping 10 ms whenever no event is pending.
        long end = System.currentTimeMillis() + 10000;
        while (!label.getText().startsWith("Done") && System.currentTimeMillis() < end) {
            if (!display.readAndDispatch()) {
                Thread.sleep(10);
            }
        }
        assertEquals("Done: schema of 2 documents", label.getText());

        // The root row is named by the namespace; its first child holds the document count in
        // column 1, and its second child holds one row per field path.
        TreeItem schema = find(panel, Tree.class).get(0).getItem(0);
        TreeItem fields = schema.getItem(1);
        assertEquals("shop.people", schema.getText(0));
        assertEquals("documents|2", schema.getItem(0).getText(0) + "|" + schema.getItem(0).getText(1));
        Map<String, String> paths = new LinkedHashMap<>();
        for (TreeItem path : fields.getItems()) {
            // type: count share samples
            paths.put(path.getText(0), Arrays.stream(path.getItems()).map(type -> type.getText(0) + ": "
                + Arrays.stream(type.getItems()).map(i -> i.getItemCount() == 0 ? i.getText(1) : Arrays.stream(i.getItems()).map(s -> s.getText(1)).collect(Collectors.toList()).toString())
                    .collect(Collectors.joining(" "))).collect(Collectors.joining(", ")));
        }
        // the newest documents first
        assertEquals("String: 1 0.5 [unknown], Int32: 1 0.5 [31]", paths.get("age"));
        // name is a string in both documents: count 2, share 2/2 = 1.0, with bob's sample ahead of
        // ann's.
        assertEquals("String: 2 1.0 [bob, ann]", paths.get("name"));
        // The type row of an embedded document has only count and share rows and no sample row, so
        // nothing follows 0.5.
        assertEquals("Object: 1 0.5", paths.get("address"));
        assertEquals("String: 1 0.5 [Bern]", paths.get("address.city"));
        // _id is listed too, and paths keep the order of first appearance, with the nested path
        // after its parent.
        assertEquals(List.of("_id", "name", "age", "address", "address.city"), new ArrayList<>(paths.keySet()));
    }

    @Test
    void withoutLicenceTheTrialDialogComesInstead() {
        int tabCount = tabs().getItemCount();
        String[] title = new String[1];
        chooseSchema(dialog -> {
            title[0] = dialog.getText();
            dialog.close();
        });
        assertEquals("Schema Explorer", title[0]);
        // No schema tab was added, so the command stopped at the trial dialog.
        assertEquals(tabCount, tabs().getItemCount());
    }
}
