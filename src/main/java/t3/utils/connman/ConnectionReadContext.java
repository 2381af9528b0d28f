package t3.utils.connman;

/**
 * What ConnectionXmlConverter reads one connection into, with the version of the file it comes
 * from.
 */
public class ConnectionReadContext {
    /**
     * The version of the file the connection is read from; 0 until set.
     */
    int fileVersion;
    private final ConnectionInfo connectionInfo;

    public ConnectionReadContext(ConnectionInfo connectionInfo) {
        this.connectionInfo = connectionInfo;
    }

    public ConnectionInfo getConnectionInfo() {
        return connectionInfo;
    }
}
