/*
 * Label provider for the name column. A ConnectionInfo shows its name and any other element shows
 * empty text. Every row gets the same database-server icon, and the foreground comes from the
 * table's colorFor.
 */
package t3.utils.connman;

import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;

import t3.utils.gui.GuiImages;

class NameColumnLabelProvider extends ColumnLabelProvider {
	final ConnectionTable table;

	NameColumnLabelProvider(ConnectionTable table) {
		this.table = table;
	}

	public Image getImage(Object element) {
		// The icon does not depend on the element, so non-connection rows get it too.
		return GuiImages.getImage("/t3/utils/fc/connman/16x16/database_server.png");
	}

	public String getText(Object element) {
		if (element != null && element instanceof ConnectionInfo) {
			return ((ConnectionInfo) element).getName();
		}
		return "";
	}

	public Color getForeground(Object element) {
		return table.colorFor(element, super.getForeground(element));
	}
}
