/*
 * Selection adapter that runs the connection manager window's edit-selected action on every widget
 * selection and ignores the event.
 */
package t3.utils.connman;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

class EditSelectionListener extends SelectionAdapter {
	final ConnectionManagerWindow panel;

	EditSelectionListener(ConnectionManagerWindow panel) {
		this.panel = panel;
	}

	public void widgetSelected(SelectionEvent e) {
		panel.editSelected();
	}
}
