package t3.sqlnosql.connman;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;

import org.eclipse.jface.window.Window;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.pmw.tinylog.Logger;

import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.XStreamException;

import t3.sqlnosql.ServerInfo;
import t3.utils.NamedThread;
import t3.utils.ThrowableUtils;
import t3.utils.auth.Credentials;
import t3.utils.connman.ConnectDialog;
import t3.utils.connman.ConnectType;
import t3.utils.connman.Connection;
import t3.utils.connman.ConnectionInfo;
import t3.utils.connman.ConnectionManagerWindow;
import t3.utils.connman.ConnectionRefreshCallback;
import t3.utils.connman.LicenseChecker;
import t3.utils.connman.ProfileSource;
import t3.utils.crypto.EncryptedValue;
import t3.utils.gui.preferences.DialogHelper;
import t3.utils.options.ConnectionOptions;
import t3.utils.swt.SwtUtils;

/**
 * The ProfileSource of the SQL connection manager window: keeps the SQL connections as
 * ConnectionProfiles in an XML file, saving after each change, and opens a JDBC connection to a
 * connection's server. The Connection it gives holds a java.sql.Connection.
 */
public class SqlConnectionManager implements ProfileSource {
    /**
     * How long a connect waits for the server to accept it, in seconds.
     */
    private static final int CONNECT_TIMEOUT_SECONDS = 5;

    private final Path file;
    private final List<ConnectionInfo> connections = new ArrayList<>();
    private final LicenseChecker licenseChecker = new LicenseChecker(connections);

    private ConnectionManagerWindow window;
    private Future<Object> pendingConnect;
    private volatile boolean aborted;

    /**
     * Reads the file, if there is one yet; a file that cannot be read is logged and leaves the list
     * empty.
     */
    public SqlConnectionManager(Path file) {
        this.file = file;
        if (file == null || !Files.exists(file)) {
            return;
        }
        try (Reader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
            for (Object profile : (List<?>) createXStream().fromXML(reader)) {
                connections.add(((ProfileConvertible) profile).toProfile());
            }
        } catch (IOException | XStreamException e) {
            Logger.error(e, "Could not read the SQL connections from {0}", file);
        }
    }

    /**
     * The window is told the list now and after each change.
     */
    public void setWindow(ConnectionManagerWindow window) {
        this.window = window;
        window.setConnectionsKeepSelection(connections);
    }

    /**
     * The live list: it changes with the source.
     */
    public List<ConnectionInfo> getConnections() {
        return connections;
    }

    @Override
    public LicenseChecker getLicenseChecker() {
        return licenseChecker;
    }

    public void save() {
        if (file == null) {
            Logger.error("No app directory to save the SQL connections in.");
            return;
        }
        try (Writer writer = Files.newBufferedWriter(file, StandardCharsets.UTF_8)) {
            createXStream().toXML(toProfiles(connections), writer);
        } catch (IOException | XStreamException e) {
            Logger.error(e, "Could not save the SQL connections to {0}", file);
        }
    }

    @Override
    public void createNewConnection() {
        SqlConnection connection = new ConnectionProfile().toProfile();
        connection.setConnectionUuid(UUID.randomUUID());
        connection.setName("New Connection");
        connection.setServerInfo(new ServerInfo());
        if (new ProfileEditDialog(window.getShell(), connection, "New SQL Connection").open() != Window.OK) {
            return;
        }
        connections.add(connection);
        save();
        window.setConnectionsAndSelect(connections, connection);
    }

    @Override
    public void deleteConnections(List<UUID> ids) {
        connections.removeIf(connection -> ids.contains(connection.getId()));
        save();
        window.setConnectionsKeepSelection(connections);
    }

    /**
     * The copy shares nothing with the original; it is named after it and placed after it.
     */
    @Override
    public void cloneConnection(UUID id) {
        ConnectionInfo original = findConnectionInfo(id);
        if (original == null) {
            return;
        }
        XStream xstream = createXStream();
        SqlConnection copy = ((ConnectionProfile) xstream.fromXML(xstream.toXML(new ConnectionProfile((SqlConnection) original)))).toProfile();
        copy.setConnectionUuid(UUID.randomUUID());
        copy.setName(original.getName() + " (copy)");
        connections.add(connections.indexOf(original) + 1, copy);
        save();
        show(copy);
    }

    @Override
    public boolean editConnection(UUID id) {
        SqlConnection connection = (SqlConnection) findConnectionInfo(id);
        if (connection == null || new ProfileEditDialog(window.getShell(), connection, "Edit SQL Connection").open() != Window.OK) {
            return false;
        }
        save();
        window.setConnectionsKeepSelection(connections);
        return true;
    }

    @Override
    public Future<Object> startConnection(ConnectionInfo info, ConnectType type, ConnectDialog connectDialog) {
        Display display = Display.getCurrent();
        Shell shell = window.getShell();
        aborted = false;
        connectDialog.open();
        FutureTask<Object> connect = new FutureTask<>(() -> {
            Connection connection = null;
            Exception failure = null;
            try {
                connection = openConnection((SqlConnection) info);
                if (aborted) {
                    close(connection);
                    connection = null;
                }
            } catch (Exception e) {
                Logger.warn(e, "Could not connect to {0}", info.getServerLabel(true));
                failure = e;
            }
            Exception shown = aborted ? null : failure;
            display.asyncExec(() -> {
                connectDialog.close();
                if (shown != null) {
                    showFailure(shell, info, shown);
                }
            });
            return connection;
        });
        pendingConnect = connect;
        new NamedThread(connect, "SqlConnectionManager::startConnection").start();
        return connect;
    }

    @Override
    public void abortConnect() {
        aborted = true;
    }

    @Override
    public boolean isConnecting() {
        return pendingConnect != null && !pendingConnect.isDone();
    }

    @Override
    public ConnectionInfo findConnectionInfo(UUID id) {
        for (ConnectionInfo connection : connections) {
            if (connection.getId().equals(id)) {
                return connection;
            }
        }
        return null;
    }

    @Override
    public void moveConnection(ConnectionInfo target, UUID dropped, boolean after) {
        ConnectionInfo moved = findConnectionInfo(dropped);
        if (moved == null || target == null || moved.getId().equals(target.getId())) {
            return;
        }
        connections.remove(moved);
        int index = connections.indexOf(findConnectionInfo(target.getId()));
        connections.add(after ? index + 1 : index, moved);
        save();
        show(moved);
    }

    @Override
    public void close(Connection connection) {
        if (connection != null) {
            try {
                ((java.sql.Connection) connection.getClient()).close();
            } catch (SQLException e) {
                Logger.warn(e, "Could not close the connection to {0}", connection.getInfo().getServerLabel(true));
            }
        }
    }

    /**
     * Connects on the calling thread; a failure is shown on the shell, if one is given.
     */
    @Override
    public void connect(ConnectionInfo info, Shell shell, ConnectionRefreshCallback callback) {
        Connection connection = null;
        try {
            connection = openConnection((SqlConnection) info);
        } catch (Exception e) {
            Logger.warn(e, "Could not connect to {0}", info.getServerLabel(true));
            if (shell != null) {
                showFailure(shell, info, e);
            }
        }
        callback.connectionRefreshed(null, connection);
    }

    /**
     * A JDBC connection to the connection's database, logged in as its user.
     */
    Connection openConnection(SqlConnection connection) throws SQLException {
        Properties properties = new Properties();
        properties.setProperty("user", connection.getUserName());
        properties.setProperty("password", connection.getCredentials().getPassword());
        properties.setProperty("connectTimeout", String.valueOf(CONNECT_TIMEOUT_SECONDS));
        return new Connection(connection, DriverManager.getConnection(connection.getServerInfo().getUrl(connection.getDatabase()), properties));
    }

    private void show(ConnectionInfo select) {
        if (window != null) {
            window.setConnectionsAndSelect(connections, select);
        }
    }

    private static List<ConnectionProfile> toProfiles(List<ConnectionInfo> connections) {
        List<ConnectionProfile> profiles = new ArrayList<>();
        for (ConnectionInfo connection : connections) {
            profiles.add(new ConnectionProfile((SqlConnection) connection));
        }
        return profiles;
    }

    private static XStream createXStream() {
        XStream xstream = new XStream();
        xstream.processAnnotations(ConnectionProfile.class);
        xstream.allowTypes(new Class[] { ConnectionProfile.class, ServerInfo.class, ServerInfo.Kind.class,
                Credentials.class, EncryptedValue.class, ConnectionOptions.class });
        xstream.alias("profiles", List.class);
        xstream.alias("profile", ConnectionProfile.class);
        return xstream;
    }

    private static void showFailure(Shell shell, ConnectionInfo info, Exception failure) {
        DialogHelper.showError(SwtUtils.isNullOrDisposed(shell) ? null : shell, "Connection failed",
                "Could not connect to " + info.getName() + " (" + info.getServerLabel(true) + "):\n\n"
                        + ThrowableUtils.describe(failure));
    }
}
