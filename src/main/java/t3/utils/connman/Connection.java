package t3.utils.connman;

import com.mongodb.MongoClient;

/**
 * An open connection to a MongoDB server.
 */
public class Connection {
    private final MongoClient client;

    public Connection(MongoClient client) {
        this.client = client;
    }

    public MongoClient getClient() {
        return client;
    }
}
