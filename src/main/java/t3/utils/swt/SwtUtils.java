package t3.utils.swt;

import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.swt.widgets.Widget;

/**
 * Small SWT helpers.
 */
public final class SwtUtils {
    private SwtUtils() {
    }

    /**
     * A key part for the current screen setup, such as "1920x1080", so that window sizes and
     * locations are remembered per setup.
     */
    public static String getKeySuffix(Shell shell) {
        Rectangle bounds = shell.getDisplay().getBounds();
        // Only the display's size is used, so setups of the same size share their saved window
        // states.
        return bounds.width + "x" + bounds.height;
    }

    public static boolean isNullOrDisposed(Widget widget) {
        return widget == null || widget.isDisposed();
    }

    /**
     * True when the shell can't parent a dialog: it is disposed, or is no shell at all.
     */
    public static boolean isShellUnavailable(Shell shell) {
        // A null shell also counts as unavailable.
        return isNullOrDisposed(shell);
    }

    /**
     * Scales a width in pixels at 96 dpi to the display's horizontal density.
     */
    public static int scaleX(int pixels) {
        // The multiplication comes before the division, so integer division truncates only once.
        // At 144 dpi, 100 becomes 150. At 120 dpi, 10 becomes 12.
        return pixels * Display.getDefault().getDPI().x / 96;
    }

    public static int scaleY(int pixels) {
        // This uses the vertical density. The result is the same as scaleX only where both
        // densities match.
        return pixels * Display.getDefault().getDPI().y / 96;
    }

    public static boolean isDisposed(Widget widget) {
        return isNullOrDisposed(widget);
    }

    /**
     * Does nothing for a null or disposed item.
     */
    public static void setEnabled(ToolItem item, boolean enabled) {
        // SWT throws when a disposed widget is changed, so a late update after the window closes
        // is dropped.
        if (!isNullOrDisposed(item)) {
            item.setEnabled(enabled);
        }
    }

    public static void setEnabled(MenuItem item, boolean enabled) {
        if (!isNullOrDisposed(item)) {
            item.setEnabled(enabled);
        }
    }

    /**
     * Scales a size in pixels at 96 dpi to the display's density.
     */
    public static int scale(int pixels) {
        // Only the horizontal density is used, also for heights.
        return scaleX(pixels);
    }
}
