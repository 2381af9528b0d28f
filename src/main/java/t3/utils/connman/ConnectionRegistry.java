/*
 * Reference-counts open connections so several users can share one. acquire and connectOrReuse
 * raise a connection's count, and release lowers it. When the count reaches zero, release closes
 * the connection through the ConnectionManager unless it is pinned. shutdown closes every unpinned
 * entry and empties the map.
 */
package t3.utils.connman;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.eclipse.swt.widgets.Shell;

public class ConnectionRegistry {
	/**
	 * Maps each Connection to its ConnectionUsage. It is package-visible so
	 * ConnectionRefreshListener can add entries.
	 */
	Map entries;
	private final ConnectionManager connectionManager;

	public ConnectionRegistry(ConnectionManager connectionManager) {
		entries = new HashMap();
		this.connectionManager = connectionManager;
	}

	public int acquire(Connection c) {
		if (c == null) {
			return 0;
		}

		ConnectionUsage entry = (ConnectionUsage) entries.get(c);

		if (entry == null) {
			// A new entry starts at count 1 from the ConnectionUsage constructor, so the first
			// acquire returns 1.
			entry = new ConnectionUsage(this);
			entries.put(c, entry);
		}
		else {
			entry.count += 1;
		}

		return entry.count;
	}

	public void pin(Connection c) {
		if (c == null) {
			return;
		}

		// Replaces any existing entry, so pinning resets the count to 1.
		ConnectionUsage entry = new ConnectionUsage(this);

		entry.pinned = true;
		entries.put(c, entry);
	}

	public int release(Connection c) {
		if (c == null) {
			return 0;
		}

		ConnectionUsage entry = (ConnectionUsage) entries.get(c);

		if (entry == null) {
			return 0;
		}

		entry.count -= 1;

		// The entry is removed even when pinned; pinning only skips the close. Example: count 1
		// drops to 0, the entry is removed, the connection is closed if unpinned, and 0 is
		// returned.
		if (entry.count <= 0) {
			entries.remove(c);
			if (!entry.pinned) {
				connectionManager.close(c);
			}
		}

		return entry.count;
	}

	public void connectOrReuse(ConnectionInfo conn, Shell shell, ConnectionRefreshCallback listener) {
		if (conn == null) {
			listener.connectionRefreshed(null, null);
			return;
		}

		Set keys = entries.keySet();
		for (@SuppressWarnings("rawtypes")
		Iterator iter = keys.iterator(); iter.hasNext();) {
			Connection c = (Connection) iter.next();
			// Matches by ConnectionInfo id, so a different ConnectionInfo instance with the same
			// id still reuses the open connection.
			if (c.getInfo().getId().equals(conn.getId())) {
				acquire(c);
				// Passing the same connection as old and new tells the listener it was reused.
				listener.connectionRefreshed(c, c);
				return;
			}
		}

		// No open connection matched, so the manager connects, and the wrapper registers the
		// result before notifying the listener.
		connectionManager.connect(conn, shell, new ConnectionRefreshListener(this, listener));
	}

	public void shutdown() {
		Set keys = entries.keySet();
		for (@SuppressWarnings("rawtypes")
		Iterator iter = keys.iterator(); iter.hasNext();) {
			Connection c = (Connection) iter.next();
			ConnectionUsage usage = (ConnectionUsage) entries.get(c);
			if (usage != null) {
				if (!usage.pinned) {
					connectionManager.close(c);
				}
			}
		}

		entries.clear();
	}
}
