package t3.utils.gui;

import org.eclipse.swt.layout.GridLayout;

/**
 * Grid layouts as most composites use them.
 */
public final class GridLayouts {
    private GridLayouts() {
    }

    /**
     * The columns, of their own widths, with the default margins and spacing.
     */
    public static GridLayout create(int columns) {
        // false lets each column take its own width instead of an equal share.
        return new GridLayout(columns, false);
    }
}
