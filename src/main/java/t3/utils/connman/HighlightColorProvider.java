/*
 * Color provider that returns the highlight color for ConnectionInfo rows the window's license
 * checker reports as over the limit. It returns the default color for all other elements and
 * whenever no checker is set.
 */
package t3.utils.connman;

import org.eclipse.swt.graphics.Color;

class HighlightColorProvider implements ColorProvider {
	final Color highlight;
	final ConnectionManagerWindow panel;

	HighlightColorProvider(ConnectionManagerWindow panel, Color highlight) {
		this.panel = panel;
		this.highlight = highlight;
	}

	public Color getColor(Object element, Color defaultColor) {
		Color color = defaultColor;

		if (element instanceof ConnectionInfo) {
			ConnectionInfo conn = (ConnectionInfo) element;

			if (panel.licenseChecker != null && panel.licenseChecker.exceedsLimit(conn)) {
				color = highlight;
			}
		}

		return color;
	}

}
