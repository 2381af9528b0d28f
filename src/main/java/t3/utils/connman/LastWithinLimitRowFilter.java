package t3.utils.connman;

/**
 * Matches only the last connection inside the license limit. With a limit of 5, only the row at
 * index 4 matches.
 */
class LastWithinLimitRowFilter implements RowFilter {
	final ConnectionManagerWindow panel;

	LastWithinLimitRowFilter(ConnectionManagerWindow panel) {
		this.panel = panel;
	}

	public boolean matches(Object item) {
		// Without a limit, or for rows that are not connections, nothing matches.
		if (!panel.licenseChecker.hasLimit() || !(item instanceof ConnectionInfo)) {
			return false;
		}

		ConnectionInfo info = (ConnectionInfo) item;
		int index = panel.licenseChecker.indexOf(info);

		if (index == panel.licenseChecker.getLimit() - 1) {
			return true;
		}

		return false;
	}
}
