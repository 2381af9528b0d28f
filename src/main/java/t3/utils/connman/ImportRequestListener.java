/*
 * Selection listener that runs the window's import action on every selection, with no
 * new-connection restriction check, unlike ImportConnectionsListener.
 */
package t3.utils.connman;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

class ImportRequestListener extends SelectionAdapter {
	final ConnectionManagerWindow panel;

	ImportRequestListener(ConnectionManagerWindow panel) {
		this.panel = panel;
	}

	/**
	 * Runs the panel's import request, as ImportButtonListener does.
	 */
	public void widgetSelected(SelectionEvent e) {
		panel.onImportRequested();
	}
}
