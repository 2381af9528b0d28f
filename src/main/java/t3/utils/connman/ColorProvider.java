/*
 * Supplies a color for a table element, given a fallback default.
 */
package t3.utils.connman;

import org.eclipse.swt.graphics.Color;

public interface ColorProvider {
	Color getColor(Object element, Color defaultColor);
}
