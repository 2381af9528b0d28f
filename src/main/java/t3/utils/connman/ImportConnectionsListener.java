package t3.utils.connman;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

class ImportConnectionsListener extends SelectionAdapter {
	final ConnectionManagerWindow panel;

	ImportConnectionsListener(ConnectionManagerWindow panel) {
		this.panel = panel;
	}

	/**
	 * Does nothing when the panel restricts new connections, otherwise runs the panel's import
	 * request.
	 */
	public void widgetSelected(SelectionEvent e) {
		if (panel.isNewConnectionRestricted("import-connections")) {
			return;
		}
		panel.onImportRequested();
	}
}
