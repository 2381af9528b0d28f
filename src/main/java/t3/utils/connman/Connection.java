package t3.utils.connman;

/**
 * An open connection: the saved connection it was made from and the client talking to the server
 * (a com.mongodb.MongoClient for MongoDB connections).
 */
public class Connection {
    private final ConnectionInfo info;
    /**
     * Typed as Object; callers cast it to the client they expect.
     */
    private final Object client;

    public Connection(ConnectionInfo info, Object client) {
        this.info = info;
        this.client = client;
    }

    public ConnectionInfo getInfo() {
        return info;
    }

    public Object getClient() {
        return client;
    }
}
