package t3.utils.gui;

import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Table;

/**
 * A composite holding one table and its viewer; subclasses build both in configureTable, with this
 * panel as the table's parent.
 */
public abstract class TablePanel extends Composite {
    protected TableViewer tableViewer;
    /**
     * Set by the subclass in configureTable.
     */
    public Table tableWidget;

    public TablePanel(Composite parent) {
        this(parent, true);
    }

    public TablePanel(Composite parent, boolean fullSelection) {
        this(parent, fullSelection, false, false);
    }

    /**
     * With multiSelect or extendedSelect several rows can be selected at once.
     */
    public TablePanel(Composite parent, boolean fullSelection, boolean multiSelect, boolean extendedSelect) {
        super(parent, SWT.NONE);
        int style = SWT.BORDER | SWT.V_SCROLL | SWT.H_SCROLL;
        if (fullSelection) {
            style |= SWT.FULL_SELECTION;
        }
        // Either flag gives SWT.MULTI; for example, multiSelect false with extendedSelect true
        // still allows several rows.
        style |= (multiSelect || extendedSelect) ? SWT.MULTI : SWT.SINGLE;
        // Called from the constructor, so a subclass's own field initializers have not run yet
        // when configureTable runs.
        configureTable(this, style);
    }

    protected abstract void configureTable(Composite cmp, int style);

    protected void addKeyHandling() {
    }

    public Table getTable() {
        return tableWidget;
    }

    public TableViewer getTableViewer() {
        return tableViewer;
    }
}
