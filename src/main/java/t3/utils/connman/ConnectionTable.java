/*
 * Table panel that lists ConnectionInfo rows in four columns: color tag, name, DB server and
 * security. configureTable builds the SWT table, sizes the columns by weight and attaches a
 * TableViewer with an ArrayContentProvider, so input must be an array or a collection. The row
 * filter, color provider and label suffix provider are optional. They are read at paint and label
 * time, so a change shows on the next repaint or refreshContent. All four label providers route
 * their foreground through colorFor.
 */
package t3.utils.connman;

import org.eclipse.jface.layout.TableColumnLayout;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.ColumnWeightData;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;

import t3.utils.OsUtils;
import t3.utils.swt.SwtUtils;
import t3.utils.gui.TablePanel;

public class ConnectionTable extends TablePanel {
    /**
     * When set, matching rows get a thick underline in the PaintItem listener; when null, nothing
     * is underlined.
     */
    private RowFilter rowFilter;
    private ColorProvider colorProvider;
    /**
     * Package-visible because ColorTagColumnLabelProvider reads it directly; null means no suffix
     * decoration.
     */
    LabelSuffixProvider labelSuffixProvider;

    public ConnectionTable(Composite parent) {
        super(parent);
    }

    public ConnectionTable(Composite parent, boolean fullSelection) {
        super(parent, fullSelection);
    }

    public ConnectionTable(Composite parent, boolean fullSelection,
            boolean multiSelect) {
        super(parent, fullSelection, multiSelect, false);
    }

    public ConnectionTable(Composite parent, boolean fullSelection,
            boolean multiSelect, boolean extendedSelect) {
        super(parent, fullSelection, multiSelect, extendedSelect);
    }

    public void setRowFilter(RowFilter rowFilter) {
        this.rowFilter = rowFilter;
    }

    public void setColorProvider(ColorProvider colorProvider) {
        this.colorProvider = colorProvider;
    }

    public void setLabelSuffixProvider(LabelSuffixProvider labelSuffixProvider) {
        this.labelSuffixProvider = labelSuffixProvider;
    }

    public void refreshContent() {
        // Skips the refresh once the panel or its table widget is disposed, and before
        // configureTable has created the viewer.
        if (this.isDisposed()) return;

        if (tableViewer != null && !tableWidget.isDisposed()) {
            tableViewer.refresh();
        }
    }

    @Override
    protected void configureTable(Composite cmp, int style) {
        tableWidget = new Table(cmp, style);
        final Table table = tableWidget;
        table.setHeaderVisible(true);
        if (OsUtils.isWindows()) {
            table.setLinesVisible(false);
        } else {
            table.setLinesVisible(true);
        }

        // The first column has no header text because it shows only the color swatch.
        TableColumn colorColumn = new TableColumn(table, SWT.NONE);
        TableColumn nameColumn = new TableColumn(table, SWT.NONE);
        nameColumn.setText("Name");
        TableColumn serverColumn = new TableColumn(table, SWT.NONE);
        serverColumn.setText("DB Server");
        TableColumn securityColumn = new TableColumn(table, SWT.NONE);
        securityColumn.setText("Security");

        TableColumnLayout layout = new TableColumnLayout();

        layout.setColumnData(colorColumn, new ColumnWeightData(
                ((tableWidget.getStyle() & SWT.CHECK) > 0) ? 2 : 2));
        // TableColumnLayout divides the width by weight. The four weights sum to 2+20+15+25 = 62,
        // so the name column gets 20/62, roughly a third.
        layout.setColumnData(nameColumn, new ColumnWeightData(20));
        layout.setColumnData(serverColumn, new ColumnWeightData(15));
        layout.setColumnData(securityColumn, new ColumnWeightData(25));

        // The viewer wraps the table created above, so it must be created after the widget.
        tableViewer = new TableViewer(tableWidget);
        tableViewer.setContentProvider(new ArrayContentProvider());

        TableViewerColumn colorViewerColumn = new TableViewerColumn(tableViewer, colorColumn);
        TableViewerColumn nameViewerColumn = new TableViewerColumn(tableViewer, nameColumn);
        TableViewerColumn serverViewerColumn = new TableViewerColumn(tableViewer, serverColumn);
        TableViewerColumn securityViewerColumn = new TableViewerColumn(tableViewer, securityColumn);

        // Each label provider keeps this table to reach colorFor; the color-tag provider also
        // reads the suffix provider.
        colorViewerColumn.setLabelProvider(new ColorTagColumnLabelProvider(this));
        nameViewerColumn.setLabelProvider(new NameColumnLabelProvider(this));
        serverViewerColumn.setLabelProvider(new ServerColumnLabelProvider(this));
        securityViewerColumn.setLabelProvider(new SecurityIconColumnLabelProvider(this));

        // Underlines the rows the row filter matches
        table.addListener(SWT.PaintItem, event -> {
            TableItem item = (TableItem) event.item;

            // item.getData() is the row's element. event.index is the column being painted, so the
            // line is drawn once per cell across that column's width, along the cell's bottom
            // edge.
            if (rowFilter != null && rowFilter.matches(item.getData())) {
                final int w = table.getColumn(event.index).getWidth();
                final int lw = event.gc.getLineWidth();

                // The width is scaled with SwtUtils.scale and the previous width is restored
                // afterwards, so the thicker line does not carry into later drawing with the same
                // GC.
                event.gc.setLineWidth(SwtUtils.scale(4));
                event.gc.drawLine(event.x, event.y + event.height, event.x + w,
                        event.y + event.height);
                event.gc.setLineWidth(lw);
            }
        });
        // TableColumnLayout takes effect only as the layout of the composite holding the table.
        cmp.setLayout(layout);

        // Called after the table exists, because the key listener attaches to it.
        addKeyHandling();
    }

    @Override
    protected void addKeyHandling() {
        // Adds MOD1+A select-all to the table.
        this.getTable().addKeyListener(new SelectAllKeyListener(this));
    }

    /**
     * Returns the color provider's choice, which receives defaultColor to fall back on, or
     * defaultColor itself when no provider is set.
     */
    protected Color colorFor(Object element, Color defaultColor) {
        Color foreground = defaultColor;

        if (colorProvider != null) {
            foreground = colorProvider.getColor(element, defaultColor);
        }

        return foreground;
    }
}
