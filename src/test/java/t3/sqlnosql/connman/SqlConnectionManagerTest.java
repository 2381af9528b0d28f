/*
 * Tests the SQL connection manager: saving profiles to an XML file and reading them back,
 * connecting the main window to PostgreSQL through the manager dialog, and reporting a failed
 * login. Server settings come from pg.* system properties, then PG* environment variables, then
 * defaults, and connection() builds a profile from them. Before using the server, the two connect
 * tests check that it accepts these credentials and fail with setup hints if it does not. Dialogs
 * that appear while an action runs are handled from SWT timers, and spinUntil pumps events until a
 * condition holds or the time runs out.
 */
package t3.sqlnosql.connman;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.Test;

import t3.dataman.actions.AppWindow;
import t3.sqlnosql.ServerInfo;
import t3.utils.AppCore;
import t3.utils.connman.ConnectionInfo;

/**
 * The connect tests need a PostgreSQL server with a user that logs in with a password, as .ci/run
 * sets up; host, port, user, password and database come from the system properties pg.host, ...
 * or the environment variables PGHOST, ..., else 127.0.0.1:5432 and dataman for the rest.
 */
class SqlConnectionManagerTest {
    /**
     * These settings are read once, when the class is loaded.
     */
    private static final String HOST = setting("host", "127.0.0.1");
    private static final int PORT = Integer.parseInt(setting("port", "5432"));
    private static final String USER = setting("user", "dataman");
    private static final String PASSWORD = setting("password", "dataman");
    private static final String DATABASE = setting("database", "dataman");

    @Test
    void profilesAndClonesComeBackAfterARestartWithTheirPasswordEncrypted() throws Exception {
        Path file = AppCore.resolveAppFile("sql-store-test.xml");
        // Deleting the file first makes the manager start with no profiles.
        Files.deleteIfExists(file);
        SqlConnectionManager source = new SqlConnectionManager(file);
        SqlConnection local = connection("Local", "s3cret!");
        source.getConnections().add(local);
        // The clone is appended after the original, at index 1, as the reads below show.
        source.cloneConnection(local.getId());
        // The copy shares nothing with the original.
        ((SqlConnection) source.getConnections().get(1)).getCredentials().setPassword("other");
        // Writes both profiles to the file.
        source.save();

        String xml = new String(Files.readAllBytes(file), StandardCharsets.UTF_8);
        // The profile name is stored in the Yt element, and the password text does not appear in
        // plain form anywhere in the file.
        assertTrue(xml.startsWith("<profiles>") && xml.contains("<Yt>Local</Yt>"), xml);
        assertFalse(xml.contains("s3cret"));

        // A new manager on the same file stands for a restart; it keeps the saved order.
        List<ConnectionInfo> read = new SqlConnectionManager(file).getConnections();
        assertEquals(2, read.size());
        SqlConnection first = (SqlConnection) read.get(0);
        assertEquals(local.getId(), first.getId());
        assertEquals("Local", first.getName());
        // Server label format: "PostgreSQL host:port/database".
        assertEquals("PostgreSQL " + HOST + ":" + PORT + "/" + DATABASE, first.getServerLabel(false));
        assertEquals(USER, first.getSecurityLabel());
        // The password is read back as set even though the file never held it in plain form.
        assertEquals("s3cret!", first.getCredentials().getPassword());
        SqlConnection copy = (SqlConnection) read.get(1);
        // The clone has its own id, a "(copy)" name and the password changed only on it.
        assertNotEquals(local.getId(), copy.getId());
        assertEquals("Local (copy)", copy.getName());
        assertEquals("other", copy.getCredentials().getPassword());
    }

    @Test
    void fileSqlConnectionManagerConnectsTheMainWindowToPostgres() throws Exception {
        requirePostgres();
        // The application's connections file is replaced by a single profile, so it is the only
        // one the dialog can offer.
        SqlConnectionManager source = new SqlConnectionManager(AppCore.resolveAppFile("sql-connections.xml"));
        source.getConnections().clear();
        source.getConnections().add(connection("Local PG", PASSWORD));
        source.save();
        AppWindow appWindow = new AppWindow();
        appWindow.setBlockOnOpen(false);
        appWindow.open();
        Display display = Display.getCurrent();
        // Selecting the menu item opens the dialog and does not return until it closes, so OK is
        // pressed from a timer that fires inside the dialog's event loop.
        display.timerExec(300, () -> {
            for (Shell shell : display.getShells()) {
                if ("SQL Connection Manager".equals(shell.getText())) {
                    button(shell, "OK").notifyListeners(SWT.Selection, new Event());
                }
            }
        });
        Menu file = appWindow.getShell().getMenuBar().getItem(0).getMenu();
        // Item 1 of the first menu is checked by its text before it is fired.
        assertEquals("&SQL Connection Manager...", file.getItem(1).getText());
        file.getItem(1).notifyListeners(SWT.Selection, new Event());

        assertEquals("Local PG", appWindow.getSqlConnection().getInfo().getName());
        java.sql.Connection jdbc = (java.sql.Connection) appWindow.getSqlConnection().getClient();
        // current_database() confirms the JDBC connection reached the configured database.
        try (ResultSet result = jdbc.createStatement().executeQuery("SELECT current_database()")) {
            assertTrue(result.next());
            assertEquals(DATABASE, result.getString(1));
        }
        appWindow.close();
        // Closing the window also closes the JDBC connection.
        assertTrue(jdbc.isClosed());
    }

    @Test
    void wrongPasswordIsShownAndLeavesTheWindowReadyToTryAgain() {
        requirePostgres();
        SqlConnectionManager source = new SqlConnectionManager(null);
        // Prefixing "not-" makes sure the password is wrong.
        source.getConnections().add(connection("Wrong", "not-" + PASSWORD));
        SqlConnectionManagerWindow window = new SqlConnectionManagerWindow(null, source);
        source.setWindow(window);
        window.setBlockOnOpen(false);
        window.open();
        List<String> messages = new ArrayList<>();
        Display display = Display.getCurrent();
        // Every 50 ms the timer collects the label texts of any "Connection failed" dialog and
        // closes it. It stops rescheduling once the manager window has no shell, which is the case
        // after it closes.
        display.timerExec(50, new Runnable() {
            @Override
            public void run() {
                if (window.getShell() == null) {
                    return;
                }
                for (Shell shell : display.getShells()) {
                    if ("Connection failed".equals(shell.getText())) {
                        labels(shell, messages);
                        shell.close();
                    }
                }
                display.timerExec(50, this);
            }
        });
        // Pressing OK starts the attempt; the wait ends once a failure message has been collected
        // and OK is enabled again, meaning the attempt is over.
        button(window.getShell(), "OK").notifyListeners(SWT.Selection, new Event());
        spinUntil(() -> !messages.isEmpty() && button(window.getShell(), "OK").isEnabled(), 20000);
        // The expected text is the server's own authentication error for the configured user.
        assertTrue(String.join("\n", messages).contains("password authentication failed for user \"" + USER + "\""), messages.toString());
        assertNull(window.getConnection());
        assertFalse(source.isConnecting());
        window.close();
        window.setLicenseChecker(null);
    }

    // -----------------------------------------------------------------------------------------

    private static String setting(String name, String fallback) {
        // The property pg.<name> wins, then the environment variable PG<NAME>, then the fallback;
        // for "port" that is pg.port, then PGPORT, then "5432".
        String value = System.getProperty("pg." + name, System.getenv("PG" + name.toUpperCase()));
        return value == null ? fallback : value;
    }

    private static void requirePostgres() {
        try {
            // A connection is opened and closed only to prove the server is reachable; an
            // SQLException turns into a test failure that names the settings used.
            DriverManager.getConnection("jdbc:postgresql://" + HOST + ":" + PORT + "/" + DATABASE, USER, PASSWORD).close();
        } catch (SQLException e) {
            fail("PostgreSQL is not reachable as " + USER + " at " + HOST + ":" + PORT + "/" + DATABASE + " (" + e.getMessage()
                    + "); .ci/run installs and starts it, or set pg.host, pg.port, pg.user, pg.password, pg.database.");
        }
    }

    private static SqlConnection connection(String name, String password) {
        SqlConnection connection = new ConnectionProfile().toConnection();
        // A random UUID gives each profile a distinct id.
        connection.setConnectionUuid(UUID.randomUUID());
        connection.setName(name);
        ServerInfo server = new ServerInfo();
        server.setHost(HOST);
        server.setPort(PORT);
        connection.setServerInfo(server);
        connection.setDatabase(DATABASE);
        connection.setUserName(USER);
        connection.getCredentials().setPassword(password);
        return connection;
    }

    /**
     * Checks the deadline before each round of event handling. The empty 20 ms timer makes sure
     * display.sleep wakes again, so the condition is rechecked even when no other events arrive.
     */
    private static void spinUntil(BooleanSupplier condition, long timeoutMillis) {
        Display display = Display.getCurrent();
        long end = System.currentTimeMillis() + timeoutMillis;
        while (!condition.getAsBoolean()) {
            assertTrue(System.currentTimeMillis() < end, "timed out");
            display.timerExec(20, () -> { });
            if (!display.readAndDispatch()) {
                display.sleep();
            }
        }
    }

    /**
     * Collects label texts depth-first through nested composites, in child order.
     */
    private static void labels(Composite parent, List<String> texts) {
        for (Control child : parent.getChildren()) {
            if (child instanceof Label) {
                texts.add(((Label) child).getText());
            } else if (child instanceof Composite) {
                labels((Composite) child, texts);
            }
        }
    }

    /**
     * Depth-first search through nested composites for a button whose text matches exactly;
     * returns the first match in child order, or null if there is none.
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
