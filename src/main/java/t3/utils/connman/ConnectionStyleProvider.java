package t3.utils.connman;

import org.eclipse.swt.graphics.Color;

/**
 * How the connection list shows the licence limit: rows past it are drawn in the error colour and
 * the last row inside it is underlined.
 */
public class ConnectionStyleProvider {
    private final Color errorColor;

    public ConnectionStyleProvider(Color errorColor) {
        this.errorColor = errorColor;
    }

    /**
     * Both helpers get the window, from which the licence limit is read; refreshContent must
     * follow to redraw.
     */
    void applyTo(ConnectionTable table, ConnectionManagerWindow window) {
        table.setColorProvider(new HighlightColorProvider(window, errorColor));
        table.setRowFilter(new SelectedRowFilter(window));
    }
}
