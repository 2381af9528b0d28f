/*
 * Wraps a refresh callback so that a new connection with a client is registered in the
 * ConnectionRegistry with a use count of 1 before the wrapped callback runs.
 */
package t3.utils.connman;

class ConnectionRefreshListener implements ConnectionRefreshCallback {
	final ConnectionRefreshCallback delegate;
	final ConnectionRegistry registry;

	ConnectionRefreshListener(ConnectionRegistry registry, ConnectionRefreshCallback delegate) {
		this.registry = registry;
		this.delegate = delegate;
	}

	public void connectionRefreshed(Connection was, Connection is) {
		if (is != null && is.getClient() != null) {
			registry.entries.put(is, new ConnectionUsage(registry));
		}
		delegate.connectionRefreshed(was, is);
	}
}
