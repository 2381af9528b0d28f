/*
 * Builds the connection manager's body in a one-column layout: the filter field on top takes only
 * the width, the connection table below takes all spare space, and the notification center, made
 * last, sits under it. The filter field's ViewerFilter is added to the table viewer, and each edit
 * of the field's text refreshes that viewer so the rows are filtered again, then runs an optional
 * listener. Style providers need the shell's data to be the ConnectionManagerWindow.
 */
package t3.utils.connman;

import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.Text;

import t3.dataman.actions.notifications.NotificationCenter;
import t3.utils.swt.LayoutBuilder;
import t3.utils.swt.LayoutDataBuilder;

/**
 * The body of the connection manager: a filter field, the connection table and the notice area
 * under it.
 */
public class ConnectionsPanel extends Composite {
    private final FilterField filterField;
    private final ConnectionTable connectionTable;
    private final NotificationCenter notificationCenter;

    public ConnectionsPanel(Composite parent) {
        super(parent, SWT.NONE);
        setLayout(LayoutBuilder.fillDefaults().margins(5, 5).create());

        filterField = new FilterField(this);
        filterField.setLayoutData(LayoutDataBuilder.fillDefaults().grab(true, false).create());

        connectionTable = new ConnectionTable(this, true, true);
        connectionTable.setLayoutData(LayoutDataBuilder.fillDefaults().grab(true, true).create());
        // The filter stays on the viewer for the panel's life; FilterField only refreshes the
        // viewer, it never adds or removes the filter.
        connectionTable.getTableViewer().addFilter(filterField.filter);

        notificationCenter = new NotificationCenter(this);
    }

    public Table getTable() {
        return connectionTable.getTable();
    }

    public TableViewer getTableViewer() {
        return connectionTable.getTableViewer();
    }

    public FilterField getFilterField() {
        return filterField;
    }

    public NotificationCenter getNotificationCenter() {
        return notificationCenter;
    }

    /**
     * The panel must sit in a ConnectionManagerWindow, whose licence checker the styles read.
     */
    public void setStyleProvider(ConnectionStyleProvider styleProvider) {
        // Sets the colour provider and row filter on the table; the refresh after it redraws the
        // rows with them.
        styleProvider.applyTo(connectionTable, (ConnectionManagerWindow) getShell().getData());
        connectionTable.refreshContent();
    }

    public void refresh() {
        connectionTable.refreshContent();
    }

    /**
     * A search field that shows only the connections whose name or servers hold its text, in any
     * case, and then tells its listener.
     */
    public static class FilterField extends Composite {
        final Text text;
        private Runnable filterListener;
        final ViewerFilter filter = new ViewerFilter() {
            @Override
            public boolean select(Viewer viewer, Object parentElement, Object element) {
                // Trimmed and lower-cased on each call, so "Prod " matches a connection named
                // "Production"; an empty field passes every row.
                String wanted = text.getText().trim().toLowerCase();
                // Any element that is not a ConnectionInfo is never hidden.
                if (wanted.isEmpty() || !(element instanceof ConnectionInfo)) {
                    return true;
                }
                ConnectionInfo info = (ConnectionInfo) element;
                return info.getName().toLowerCase().contains(wanted)
                        || info.getServerLabel(true).toLowerCase().contains(wanted);
            }
        };

        FilterField(ConnectionsPanel panel) {
            super(panel, SWT.NONE);
            setLayout(LayoutBuilder.fillDefaults().create());
            text = new Text(this, SWT.SEARCH | SWT.ICON_SEARCH | SWT.ICON_CANCEL);
            text.setMessage("Filter");
            text.setLayoutData(LayoutDataBuilder.fillDefaults().grab(true, false).create());
            // The refresh runs before the listener, so the listener sees the rows already
            // filtered.
            text.addModifyListener(e -> {
                panel.getTableViewer().refresh();
                if (filterListener != null) {
                    filterListener.run();
                }
            });
        }

        @Override
        public void setToolTipText(String toolTip) {
            // Puts the tooltip on the inner text field rather than on this composite.
            text.setToolTipText(toolTip);
        }

        public void setFilterListener(Runnable filterListener) {
            this.filterListener = filterListener;
        }
    }
}
