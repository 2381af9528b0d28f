/*
 * Selection adapter that runs the connection manager window's export action on every widget
 * selection and ignores the event.
 */
package t3.utils.connman;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

class ExportSelectionListener extends SelectionAdapter {
	final ConnectionManagerWindow panel;

	ExportSelectionListener(ConnectionManagerWindow panel) {
		this.panel = panel;
	}

	public void widgetSelected(SelectionEvent e) {
		panel.onExportRequested();
	}
}
