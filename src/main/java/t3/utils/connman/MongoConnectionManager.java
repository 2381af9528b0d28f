package t3.utils.connman;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;

import org.bson.Document;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.pmw.tinylog.Logger;

import com.mongodb.MongoClient;
import com.mongodb.MongoClientOptions;
import com.mongodb.MongoCredential;
import com.mongodb.ServerAddress;

import t3.utils.NamedThread;
import t3.utils.ThrowableUtils;
import t3.utils.gui.preferences.DialogHelper;
import t3.utils.swt.SwtUtils;

/**
 * The ConnectionManager of the MongoDB connection manager window: keeps the saved connections in
 * a ConnectionStore, saving after each change, and opens a MongoClient on a connection's servers.
 */
public class MongoConnectionManager implements ConnectionManager {
    /**
     * How long a connect waits for a server to answer.
     */
    private static final int SERVER_SELECTION_TIMEOUT_MS = 5000;

    private final ConnectionManagerWindow window;
    private final ConnectionStore store;

    private Future<Object> pendingConnect;
    private volatile MongoClient connectingClient;
    private volatile boolean aborted;

    /**
     * The window, if any, is told the list after each change.
     */
    public MongoConnectionManager(ConnectionManagerWindow window, ConnectionStore store) {
        this.window = window;
        this.store = store;
    }

    @Override
    public void createNewConnection() {
        ConnectionInfo info = new ConnectionInfo();
        info.setName("New Connection");
        info.getServerAddresses().add("localhost:27017");
        if (new ConnectionEditDialog(window.getShell(), info, "New Connection").open() != Window.OK) {
            return;
        }
        store.getConnections().add(info);
        store.save();
        window.setConnectionsAndSelect(store.getConnections(), info);
    }

    @Override
    public void deleteConnections(List<UUID> ids) {
        store.getConnections().removeIf(info -> ids.contains(info.getId()));
        store.save();
        window.setConnectionsKeepSelection(store.getConnections());
    }

    /**
     * The copy is named after the original and placed after it.
     */
    @Override
    public void cloneConnection(UUID id) {
        ConnectionInfo original = store.find(id);
        if (original == null) {
            return;
        }
        ConnectionInfo copy = ConnectionStore.copyOf(original);
        copy.setId(UUID.randomUUID());
        copy.setName(original.getName() + " (copy)");
        store.getConnections().add(store.getConnections().indexOf(original) + 1, copy);
        store.save();
        window.setConnectionsAndSelect(store.getConnections(), copy);
    }

    @Override
    public boolean editConnection(UUID id) {
        ConnectionInfo info = store.find(id);
        if (info == null || new ConnectionEditDialog(window.getShell(), info, "Edit Connection").open() != Window.OK) {
            return false;
        }
        store.save();
        window.setConnectionsKeepSelection(store.getConnections());
        return true;
    }

    /**
     * Adds the connections after the saved ones; one whose id is taken already gets a new id.
     */
    public void importConnections(List<ConnectionInfo> imported) {
        for (ConnectionInfo info : imported) {
            if (store.find(info.getId()) != null) {
                info.setId(UUID.randomUUID());
            }
            store.getConnections().add(info);
        }
        store.save();
        window.setConnectionsAndSelect(store.getConnections(), imported.isEmpty() ? null : imported.get(0));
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
                connection = openConnection(info);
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
                connectDialog.finish();
                if (shown != null) {
                    showFailure(shell, info, shown);
                }
            });
            return connection;
        });
        pendingConnect = connect;
        new NamedThread(connect, "MongoConnectionManager::startConnection").start();
        return connect;
    }

    @Override
    public void abortConnect() {
        aborted = true;
        MongoClient client = connectingClient;
        if (client != null) {
            client.close();
        }
    }

    @Override
    public boolean isConnecting() {
        return pendingConnect != null && !pendingConnect.isDone();
    }

    @Override
    public ConnectionInfo findConnectionInfo(UUID id) {
        return store.find(id);
    }

    @Override
    public void moveConnection(ConnectionInfo target, UUID dropped, boolean after) {
        ConnectionInfo moved = store.find(dropped);
        if (moved == null || target == null || moved.getId().equals(target.getId())) {
            return;
        }
        List<ConnectionInfo> connections = store.getConnections();
        connections.remove(moved);
        int index = connections.indexOf(store.find(target.getId()));
        connections.add(after ? index + 1 : index, moved);
        store.save();
        if (window != null) {
            window.setConnectionsAndSelect(connections, moved);
        }
    }

    @Override
    public void close(Connection connection) {
        if (connection != null) {
            ((MongoClient) connection.getClient()).close();
        }
    }

    /**
     * Connects on the calling thread; a failure is shown on the shell, if one is given.
     */
    @Override
    public void connect(ConnectionInfo info, Shell shell, ConnectionRefreshCallback callback) {
        Connection connection = null;
        try {
            connection = openConnection(info);
        } catch (Exception e) {
            Logger.warn(e, "Could not connect to {0}", info.getServerLabel(true));
            if (shell != null) {
                showFailure(shell, info, e);
            }
        }
        callback.connectionRefreshed(null, connection);
    }

    /**
     * A client on the connection's servers, with its user if it has one, that has answered a ping.
     */
    Connection openConnection(ConnectionInfo info) {
        List<ServerAddress> servers = new ArrayList<>();
        for (String address : info.getServerAddresses()) {
            servers.add(new ServerAddress(address));
        }
        MongoClientOptions options = MongoClientOptions.builder()
                .serverSelectionTimeout(SERVER_SELECTION_TIMEOUT_MS)
                .build();
        List<MongoCredential> credentials = new ArrayList<>();
        if (info.isSecured()) {
            credentials.add(MongoCredential.createCredential(info.getUserName(),
                    info.getAuthSettings().getDatabase(), info.getPassword().toCharArray()));
        }
        MongoClient client = servers.size() == 1
                ? new MongoClient(servers.get(0), credentials, options)
                : new MongoClient(servers, credentials, options);
        connectingClient = client;
        try {
            client.getDatabase("admin").runCommand(new Document("ping", 1));
        } catch (RuntimeException e) {
            client.close();
            throw e;
        } finally {
            connectingClient = null;
        }
        return new Connection(info, client);
    }

    private static void showFailure(Shell shell, ConnectionInfo info, Exception failure) {
        DialogHelper.showError(SwtUtils.isNullOrDisposed(shell) ? null : shell, "Connection failed",
                "Could not connect to " + info.getName() + " (" + info.getServerLabel(true) + "):\n\n"
                        + ThrowableUtils.describe(failure));
    }
}
