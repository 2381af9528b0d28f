/*
 * Label provider for the security column. Secured connections show a key icon, and each connection
 * shows its security label as text. Unsecured connections and other elements fall back to the
 * default image, non-connections get empty text, and the foreground comes from the table's
 * colorFor.
 */
package t3.utils.connman;

import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;

import t3.utils.gui.GuiImages;

class SecurityIconColumnLabelProvider extends ColumnLabelProvider {
	final ConnectionTable table;

	SecurityIconColumnLabelProvider(ConnectionTable table) {
		this.table = table;
	}

	public Image getImage(Object element) {
		if (element != null && element instanceof ConnectionInfo) {
			if (((ConnectionInfo) element).isSecured()) {
				return GuiImages.getImage("/t3/utils/fc/connman/16x16/bullet_key.png");
			}

			return super.getImage(element);
		}
		return super.getImage(element);
	}

	public String getText(Object element) {
		if (element != null && element instanceof ConnectionInfo) {
			return ((ConnectionInfo) element).getSecurityLabel();
		}
		return "";
	}

	public Color getForeground(Object element) {
		return table.colorFor(element, super.getForeground(element));
	}
}
