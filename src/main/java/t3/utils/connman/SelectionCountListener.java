/*
 * On each table selection, tells the window whether at least one row is selected so it can update
 * its toolbar state.
 */
package t3.utils.connman;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Table;

class SelectionCountListener extends SelectionAdapter {
	final Table table;
	final ConnectionManagerWindow panel;

	SelectionCountListener(ConnectionManagerWindow panel, Table table) {
		this.panel = panel;
		this.table = table;
	}

	public void widgetSelected(SelectionEvent e) {
		panel.updateToolbarState(table.getSelectionCount() > 0);
	}
}
