package t3.utils.connman;

/**
 * Told the outcome of a connect: the connection it replaces (or null) and the new one, which is
 * null when the connect failed.
 */
public interface ConnectionRefreshCallback {
    /**
     * ConnectionManagerBase.connect always passes null as was.
     */
    void connectionRefreshed(Connection was, Connection is);
}
