/*
 * Drives the connection manager window and the main application window against an in-memory
 * MongoDB server, bound once for the whole class. The tests cover connecting from the File menu, a
 * refused port, the three-connection limit without a licence, drag-and-drop reordering, deleting
 * with nothing selected, and reference counting in the registry. Each test writes its rows through
 * the application-wide store before any window opens. openWindow starts a repeating timer that
 * closes every other dialog and records its title, so blocking message boxes cannot stall a test.
 * After each test closeWindow resets the licence, so the PRO licence set by the limit test does
 * not carry over.
 */
package t3.utils.connman;

import static org.junit.jupiter.api.Assertions.*;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.mongodb.MongoClient;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;
import t3.common.lic.License;
import t3.dataman.actions.AppState;
import t3.dataman.actions.AppWindow;
import t3.dataman.actions.notifications.NotificationKey;
import t3.utils.AppCore;
import t3.utils.Edition;

class MongoConnectionManagerTest {
    private static MongoServer server;
    private static int port;
    /**
     * Titles of the dialogs closed by the timer in openWindow, in closing order; JUnit builds a
     * new test instance for each test, so the list starts empty every time.
     */
    private final List<String> closedDialogs = new ArrayList<>();
    private MongoConnectionManagerWindow window;

    @BeforeAll
    static void startServer() {
        server = new MongoServer(new MemoryBackend());
        port = server.bind().getPort();
    }

    @AfterAll
    static void stopServer() {
        server.shutdownNow();
    }

    @AfterEach
    void closeWindow() {
        // The window stays null in tests that never call openWindow.
        if (window != null) {
            window.close();
        }
        AppCore.setLicense(License.NONE);
    }

    @Test
    void fileConnectGivesTheMainWindowItsConnection() {
        saveConnections(connection("Stub", "127.0.0.1:" + port));
        AppWindow appWindow = new AppWindow();
        appWindow.setBlockOnOpen(false);
        appWindow.open();
        Display display = Display.getCurrent();
        // The OK press is queued before the menu command runs, because that command is expected
        // not to return until the Connection Manager closes; the timer fires from inside the
        // dialog's event loop.
        display.timerExec(300, () -> {
            for (Shell shell : display.getShells()) {
                if ("Connection Manager".equals(shell.getText())) {
                    button(shell, "OK").notifyListeners(SWT.Selection, new Event());
                }
            }
        });
        Menu file = appWindow.getShell().getMenuBar().getItem(0).getMenu();
        assertEquals("&Connect...", file.getItem(0).getText());
        file.getItem(0).notifyListeners(SWT.Selection, new Event());

        MongoClient client = (MongoClient) appWindow.getConnection().getClient();
        assertEquals("Stub", appWindow.getConnection().getInfo().getName());
        // The title is expected to end with the edition name, then the connection name and its
        // address.
        assertTrue(appWindow.getShell().getText().endsWith("Core - Stub (127.0.0.1:" + port + ")"));
        // The insert and count show that the client really reaches the in-memory server.
        client.getDatabase("shop").getCollection("items").insertOne(new org.bson.Document("n", 1));
        assertEquals(1, client.getDatabase("shop").getCollection("items").countDocuments());
        appWindow.close();
    }

    @Test
    void refusedPortIsShownAndLeavesTheWindowReadyToTryAgain() throws Exception {
        int closedPort;
        // Port 0 gets a free port; closing the socket leaves nothing listening there, so the
        // connect is refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        saveConnections(connection("Nowhere", "127.0.0.1:" + closedPort));
        openWindow();
        window.connectSelected();
        // OK is disabled while the connect runs in the background.
        assertFalse(button(window.getShell(), "OK").isEnabled());
        // Pumps events until the closer has dismissed the failure dialog, allowing up to 20
        // seconds for the refused connect to give up.
        spinUntil(() -> closedDialogs.contains("Connection failed"), 20000);
        spinUntil(() -> button(window.getShell(), "OK").isEnabled(), 2000);
        assertNull(window.getConnection());
        assertFalse(window.getShell().isDisposed());
        assertFalse(window.getConnectionManager().isConnecting());
    }

    @Test
    void withoutLicenceOnlyThreeConnectionsCanBeUsed() {
        // Four rows, one more than the three free connections.
        ConnectionInfo[] rows = new ConnectionInfo[4];
        for (int i = 0; i < rows.length; i++) {
            rows[i] = connection("c" + i, "127.0.0.1:" + port);
        }
        saveConnections(rows);
        openWindow();
        assertTrue(window.getLicenseChecker().isLimitExceeded());
        assertTrue(window.connectionsPanel.getNotificationCenter().isRaised(NotificationKey.NON_COMMERCIAL_CONNECTION_COUNT_LIMIT_EXCEEDED));

        // No new or imported connection, and no connect past the limit: the trial dialog is shown
        // and closed each time.
        window.onNewConnection();
        toolItem(window.getShell(), "Import").notifyListeners(SWT.Selection, new Event());
        // Neither New nor Import added a row.
        assertEquals(4, store().getConnections().size());
        window.connectionsPanel.getTable().setSelection(3);
        window.connectSelected();
        // One trial dialog each for New, Import and Connect.
        assertEquals(3, closedDialogs.size());
        assertTrue(closedDialogs.stream().allMatch("You've Used Up Your Three Free Connections"::equals));
        assertNull(window.getConnection());
        assertTrue(button(window.getShell(), "OK").isEnabled());

        // Dragging the restricted row is refused too.
        CmDropTargetListener drop = (CmDropTargetListener) window.createDropTargetListener();
        // Starts a drop onto the first row and then drops the fourth, restricted row.
        drop.validateDrop(rows[0], SWT.NONE, null);
        assertFalse(drop.performDrop(rows[3].getId().toString()));
        // The refused drop leaves the fourth row at index 3 in the store.
        assertEquals(rows[3].getId(), store().getConnections().get(3).getId());

        // A commercial licence lifts the limit.
        AppCore.setLicense(new License(Edition.PRO, false, true));
        // With a PRO licence set, the same fourth row no longer exceeds the limit.
        assertFalse(window.getLicenseChecker().exceedsLimit(rows[3]));
    }

    @Test
    void dropReordersAndTheListSelectsByIndex() {
        ConnectionInfo a = connection("a", "h:1");
        ConnectionInfo b = connection("b", "h:2");
        ConnectionInfo c = connection("c", "h:3");
        saveConnections(a, b, c);
        openWindow();

        CmDropTargetListener drop = (CmDropTargetListener) window.createDropTargetListener();
        drop.validateDrop(a, SWT.NONE, null);
        // Dropping c onto a puts c in a's place: a, b, c becomes c, a, b, and the dropped row is
        // selected at index 0.
        assertTrue(drop.performDrop(c.getId().toString()));
        // A new store re-reads connections.xml, which shows the new order was saved to disk.
        assertEquals(Arrays.asList("c", "a", "b"), names(new ConnectionStore(AppCore.resolveAppFile("connections.xml")).getConnections()));
        assertEquals(0, window.connectionsPanel.getTable().getSelectionIndex());

        window.connectionsPanel.getTable().setSelection(2);
        // Moves the selection from index 2 to the index given, 0.
        window.setConnectionsAndSelectIndex(store().getConnections(), 0);
        assertEquals(0, window.connectionsPanel.getTable().getSelectionIndex());

        // Delete with nothing selected asks nothing and deletes nothing.
        window.connectionsPanel.getTable().deselectAll();
        window.deleteSelected();
        assertTrue(closedDialogs.isEmpty());
        assertEquals(3, store().getConnections().size());
    }

    @Test
    void registryReusesAnOpenConnectionAndClosesItWhenLastReleased() {
        ConnectionInfo info = connection("Shared", "127.0.0.1:" + port);
        // A registry whose manager has no window, working on the shared store.
        ConnectionRegistry registry = new ConnectionRegistry(new MongoConnectionManager(null, store()));
        Connection[] seen = new Connection[4];
        registry.connectOrReuse(info, null, (was, is) -> seen[0] = is);
        // The callback receives the previous and the current connection; a second call for the
        // same info is expected to reuse the open one for both.
        registry.connectOrReuse(info, null, (was, is) -> { seen[1] = was; seen[2] = is; });
        assertNotNull(seen[0]);
        assertSame(seen[0], seen[1]);
        assertSame(seen[0], seen[2]);

        MongoClient client = (MongoClient) seen[0].getClient();
        // release returns how many holders remain: after two acquisitions the first release leaves
        // 1, and the client still answers.
        assertEquals(1, registry.release(seen[0]));
        client.listDatabaseNames().first();
        // The last release closes the client, so any further use throws IllegalStateException.
        assertEquals(0, registry.release(seen[0]));
        assertThrows(IllegalStateException.class, () -> client.listDatabaseNames().first());

        // A failed connect is reported as null and registers nothing.
        registry.connectOrReuse(connection("Bad", "127.0.0.1:notaport"), null, (was, is) -> seen[3] = is);
        assertNull(seen[3]);
        // Releasing null counts nothing and returns 0.
        assertEquals(0, registry.release(seen[3]));
    }

    // -----------------------------------------------------------------------------------------

    private static ConnectionStore store() {
        // The application-wide store that the windows under test also use.
        return AppState.getInstance().getConnectionStore();
    }

    private static ConnectionInfo connection(String name, String server) {
        ConnectionInfo info = new ConnectionInfo();
        // A random id lets drag-and-drop name each row by its id string.
        info.setId(UUID.randomUUID());
        info.setName(name);
        info.setServerAddresses(new ArrayList<>(Arrays.asList(server)));
        return info;
    }

    /**
     * Replaces everything in the store and saves it, so a window opened afterwards sees exactly
     * these rows.
     */
    private static void saveConnections(ConnectionInfo... connections) {
        store().getConnections().clear();
        store().getConnections().addAll(Arrays.asList(connections));
        store().save();
    }

    private static List<String> names(List<ConnectionInfo> connections) {
        List<String> names = new ArrayList<>();
        connections.forEach(c -> names.add(c.getName()));
        return names;
    }

    /**
     * Opens the window over the stored connections, and closes each message dialog that opens
     * meanwhile, noting its title.
     */
    private void openWindow() {
        // getDefault creates the display if no test has created one yet.
        Display display = Display.getDefault();
        window = new MongoConnectionManagerWindow(null);
        window.setBlockOnOpen(false);
        window.open();
        // Re-arms itself every 50 ms until the window's shell is gone. It skips the window itself
        // and the Connecting progress dialog, which must stay up until the connect ends.
        Runnable closer = new Runnable() {
            @Override
            public void run() {
                if (window.getShell() == null || window.getShell().isDisposed()) {
                    return;
                }
                for (Shell shell : display.getShells()) {
                    if (shell != window.getShell() && shell.isVisible() && !"Connecting".equals(shell.getText())) {
                        closedDialogs.add(shell.getText());
                        shell.close();
                    }
                }
                // Re-arming here keeps the closer running for the window's whole life, not for one
                // tick.
                display.timerExec(50, this);
            }
        };
        display.timerExec(50, closer);
    }

    private static void spinUntil(BooleanSupplier condition, long timeoutMillis) {
        Display display = Display.getCurrent();
        // Fails with "timed out" once the deadline passes while the condition is still false.
        long end = System.currentTimeMillis() + timeoutMillis;
        while (!condition.getAsBoolean()) {
            assertTrue(System.currentTimeMillis() < end, "timed out");
            // The empty 20 ms timer ensures that sleep wakes up, so the condition is checked again
            // even when no other event arrives.
            display.timerExec(20, () -> { });
            if (!display.readAndDispatch()) {
                display.sleep();
            }
        }
    }

    /**
     * Depth-first search of every nested composite for a tool item with this text; returns null if
     * none has it.
     */
    private static ToolItem toolItem(Composite parent, String label) {
        for (Control child : parent.getChildren()) {
            if (child instanceof ToolBar) {
                for (ToolItem item : ((ToolBar) child).getItems()) {
                    if (label.equals(item.getText())) {
                        return item;
                    }
                }
            }
            ToolItem found = child instanceof Composite ? toolItem((Composite) child, label) : null;
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * Depth-first search for a button with exactly this text, which descends into each composite
     * that is not itself the match; returns null if none is found.
     */
    private static Button button(Composite parent, String label) {
        for (Control child : parent.getChildren()) {
            Button found = child instanceof Button && label.equals(((Button) child).getText()) ? (Button) child
                    : child instanceof Composite ? button((Composite) child, label) : null;
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
