package t3.utils.connman;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.bson.Document;
import org.bson.UuidRepresentation;
import org.eclipse.jface.window.Window;

import com.mongodb.MongoClient;
import com.mongodb.MongoClientOptions;
import com.mongodb.MongoCredential;
import com.mongodb.ServerAddress;

/**
 * The ConnectionManager of the MongoDB connection manager window: keeps the saved connections in
 * a ConnectionStore, saving after each change, and opens a MongoClient on a connection's servers.
 */
public class MongoConnectionManager extends ConnectionManagerBase {
    /**
     * How long a connect waits for a server to answer.
     */
    private static final int SERVER_SELECTION_TIMEOUT_MS = 5000;

    private final ConnectionStore store;

    /**
     * The client of the connect in progress, so abortConnect() on another thread can close it;
     * volatile for that.
     */
    private volatile MongoClient connectingClient;

    /**
     * The window, if any, is told the list after each change.
     */
    public MongoConnectionManager(ConnectionManagerWindow window, ConnectionStore store) {
        this.window = window;
        this.store = store;
    }

    @Override
    protected List<ConnectionInfo> getConnections() {
        return store.getConnections();
    }

    @Override
    protected void save() {
        store.save();
    }

    @Override
    protected ConnectionInfo newConnection() {
        ConnectionInfo info = new ConnectionInfo();
        info.setName("New Connection");
        // 27017 is the MongoDB default port.
        info.getServerAddresses().add("localhost:27017");
        return info;
    }

    @Override
    protected boolean openEditDialog(ConnectionInfo info, boolean isNew) {
        // True only for OK; new and edit share the dialog and differ in title only.
        return new ConnectionEditDialog(window.getShell(), info, isNew ? "New Connection" : "Edit Connection").open() == Window.OK;
    }

    @Override
    protected ConnectionInfo copyOf(ConnectionInfo original) {
        return ConnectionStore.copyOf(original);
    }

    /**
     * Adds the connections after the saved ones; one whose id is taken already gets a new id.
     */
    public void importConnections(List<ConnectionInfo> imported) {
        for (ConnectionInfo info : imported) {
            // Checked against the store, which already holds the earlier imports, so duplicate ids
            // within one file also get new ids.
            if (store.find(info.getId()) != null) {
                info.setId(UUID.randomUUID());
            }
            store.getConnections().add(info);
        }
        store.save();
        // The first imported connection is selected; an empty file only refreshes the list.
        window.setConnectionsAndSelect(store.getConnections(), imported.isEmpty() ? null : imported.get(0));
    }

    /**
     * Also closes the client a connect is waiting on, so that it ends now.
     */
    @Override
    public void abortConnect() {
        // Called first, so aborted is set before the ping fails and the failure is not shown.
        super.abortConnect();
        MongoClient client = connectingClient;
        if (client != null) {
            // Closing makes the pending ping fail now instead of waiting out the 5000 ms timeout.
            client.close();
        }
    }

    @Override
    public void close(Connection connection) {
        if (connection != null) {
            ((MongoClient) connection.getClient()).close();
        }
    }

    /**
     * A client on the connection's servers, with its user if it has one, that has answered a ping.
     */
    @Override
    protected Connection openConnection(ConnectionInfo info) {
        List<ServerAddress> servers = new ArrayList<>();
        // Each address is parsed by ServerAddress, as host or host:port.
        for (String address : info.getServerAddresses()) {
            servers.add(new ServerAddress(address));
        }
        MongoClientOptions options = MongoClientOptions.builder()
                .serverSelectionTimeout(SERVER_SELECTION_TIMEOUT_MS)
                // Legacy UUIDs (subtype 3) are read as their bytes, which the results show in the
                // byte order set in the preferences; standard ones (subtype 4) as UUIDs.
                .uuidRepresentation(UuidRepresentation.STANDARD)
                .build();
        List<MongoCredential> credentials = new ArrayList<>();
        // A user is sent only for secured connections, against the database of its auth settings.
        if (info.isSecured()) {
            credentials.add(MongoCredential.createCredential(info.getUserName(),
                    info.getAuthSettings().getDatabase(), info.getPassword().toCharArray()));
        }
        // One address connects to that server alone; several are given to the driver as a cluster.
        MongoClient client = servers.size() == 1
                ? new MongoClient(servers.get(0), credentials, options)
                : new MongoClient(servers, credentials, options);
        // Published before the ping, so an abort during it can close the client.
        connectingClient = client;
        try {
            // The client connects lazily; the ping makes this wait for a server, up to 5000 ms,
            // and fail here.
            client.getDatabase("admin").runCommand(new Document("ping", 1));
        } catch (RuntimeException e) {
            // A client whose ping failed is closed before the error goes on, so it does not stay
            // open.
            client.close();
            throw e;
        } finally {
            // Cleared in every case, so a later abort never closes a client already returned.
            connectingClient = null;
        }
        return new Connection(info, client);
    }
}
