package t3.utils.connman;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

/**
 * Attached to the import button; the window's onImportRequested() does all the work.
 */
class ImportButtonListener extends SelectionAdapter {
	final ConnectionManagerWindow panel;

	/**
	 * Takes the window whose import action this button triggers.
	 */
	ImportButtonListener(ConnectionManagerWindow panel) {
		this.panel = panel;
	}

	/**
	 * Runs the panel's import request, the same action ImportRequestListener runs.
	 */
	public void widgetSelected(SelectionEvent e) {
		panel.onImportRequested();
	}
}
