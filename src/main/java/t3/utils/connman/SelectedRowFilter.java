/*
 * Row filter that matches only the connection at the last position the license limit allows, and
 * nothing when there is no limit or the element is not a ConnectionInfo.
 */
package t3.utils.connman;

class SelectedRowFilter implements RowFilter {
	final ConnectionManagerWindow panel;

	SelectedRowFilter(ConnectionManagerWindow panel) {
		this.panel = panel;
	}

	public boolean matches(Object item) {
		if (!panel.licenseChecker.hasLimit() || !(item instanceof ConnectionInfo)) {
			return false;
		}

		ConnectionInfo o = (ConnectionInfo) item;
		int ep = panel.licenseChecker.indexOf(o);

		// With a limit of 5, only the connection whose indexOf is 4 matches.
		if (ep == panel.licenseChecker.getLimit() - 1) {
			return true;
		}

		return false;
	}
}
