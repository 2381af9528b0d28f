/*
 * Use count for one connection, starting at 1, plus a pinned flag that stops release closing it.
 */
package t3.utils.connman;

class ConnectionUsage {
	int count;
	boolean pinned;
	final ConnectionRegistry registry;

	ConnectionUsage(ConnectionRegistry registry) {
		this.registry = registry;
		count = 1;
		pinned = false;
	}
}
