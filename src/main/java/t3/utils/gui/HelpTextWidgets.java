package t3.utils.gui;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

import t3.utils.swt.LayoutDataBuilder;

/**
 * Help text under a group of fields.
 */
public final class HelpTextWidgets {
    private HelpTextWidgets() {
    }

    /**
     * Adds a wrapping label of the given width that spans a whole row of the parent's grid.
     */
    public static void addHelpText(Composite parent, String text, int width) {
        Label label = new Label(parent, SWT.WRAP);
        label.setText(text);
        // The parent must use a GridLayout, or the cast fails. The label spans every column, and
        // the width hint is the width at which the text wraps.
        label.setLayoutData(LayoutDataBuilder
                .newGridDataFill()
                .span(((GridLayout) parent.getLayout()).numColumns, 1)
                .grab(true, false)
                .sizeHint(width, SWT.DEFAULT)
                .create());
    }
}
