/*
 * Selection adapter that runs the connection manager window's clone-selected action on every
 * widget selection and ignores the event itself.
 */
package t3.utils.connman;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

class CloneSelectionListener extends SelectionAdapter {
	final ConnectionManagerWindow panel;

	CloneSelectionListener(ConnectionManagerWindow panel) {
		this.panel = panel;
	}

	public void widgetSelected(SelectionEvent e) {
		panel.cloneSelected();
	}
}
