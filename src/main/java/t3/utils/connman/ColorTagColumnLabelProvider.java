/*
 * Label provider for the color-tag column of a ConnectionTable. Each ConnectionInfo row shows a
 * 16x16 swatch of its color tag and no text. When the table's label suffix provider returns a
 * suffix for the row, the swatch is decorated with it. The foreground comes from the table's
 * colorFor, so the table's color provider applies here as well.
 */
package t3.utils.connman;

import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;

import t3.utils.gui.GuiImages;

class ColorTagColumnLabelProvider extends ColumnLabelProvider {
	final ConnectionTable table;

	ColorTagColumnLabelProvider(ConnectionTable table) {
		this.table = table;
	}

	public Image getImage(Object element) {
		if (element instanceof ConnectionInfo) {
			ConnectionInfo info = (ConnectionInfo) element;

			Image image = GuiImages.createColorImage(info.getColorTag().getRgb(), 16, 16);
			String suffix = null;

			if (table.labelSuffixProvider != null) {
				suffix = table.labelSuffixProvider.getLabelSuffix(element);
			}

			// A null suffix, including the case where no suffix provider is set, leaves the swatch
			// undecorated.
			if (suffix != null) {
				return GuiImages.decorate(image, suffix);
			}

			return image;
		}

		return super.getImage(element);
	}

	public String getText(Object element) {
		// Empty text keeps this column image-only.
		return "";
	}

	public Color getForeground(Object element) {
		return table.colorFor(element, super.getForeground(element));
	}
}
