/*
 * Label provider for the server column. A ConnectionInfo shows getServerLabel(false) and other
 * elements show empty text. The foreground comes from the table's colorFor, and no image is set.
 */
package t3.utils.connman;

import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.swt.graphics.Color;

class ServerColumnLabelProvider extends ColumnLabelProvider {
	final ConnectionTable table;

	ServerColumnLabelProvider(ConnectionTable table) {
		this.table = table;
	}

	public String getText(Object element) {
		if (element != null && element instanceof ConnectionInfo) {
			return ((ConnectionInfo) element).getServerLabel(false);
		}
		return "";
	}

	public Color getForeground(Object element) {
		return table.colorFor(element, super.getForeground(element));
	}
}
