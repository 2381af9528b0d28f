/*
 * Builds the connection manager dialog: a toolbar, a filterable table of ConnectionInfo rows with
 * a context menu and drag and drop, and a banner under a non-commercial license. createDialogArea
 * creates the widgets, and createContents fills the table once the buttons exist. Each table
 * action reads the selection through connectionsPanel and hands ids to the subclass's
 * ConnectionManager. Connecting returns a Future that a background thread waits on; the result
 * goes back to the UI thread, which closes the dialog with OK so callers can read getConnection. A
 * LicenseChecker, set before opening, gates new, cloned, edited and connected entries and drives
 * the notifications.
 */
package t3.utils.connman;

import java.util.Collection;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.stream.Collectors;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.DragSourceEvent;
import org.eclipse.swt.dnd.DragSourceListener;
import org.eclipse.swt.dnd.DropTargetEvent;
import org.eclipse.swt.dnd.DropTargetListener;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.pmw.tinylog.Logger;

import t3.dataman.actions.AppState;
import t3.dataman.actions.notifications.NotificationCenter;
import t3.dataman.actions.notifications.NotificationKey;
import t3.utils.AppCore;
import t3.utils.Feature;
import t3.utils.NamedThread;
import t3.utils.OsUtils;
import t3.utils.TrialDialogResult;
import t3.utils.gui.GuiImages;
import t3.utils.gui.preferences.PreferencesDialogBase;
import t3.utils.swt.LayoutBuilder;
import t3.utils.swt.LayoutDataBuilder;
import t3.utils.swt.SwtUtils;
import t3.utils.tracking.UsageTracker;

/**
 * Subclasses supply getConnectionManager and may override the empty import, export and to-URI
 * hooks, the connect dialog factory and the drag and drop listener factories.
 */
public abstract class ConnectionManagerWindow extends PreferencesDialogBase {

    /**
     * Result of the last connect attempt, written by the waiting thread in connectSelected and
     * read on the UI thread; a non-null value makes the dialog close with OK.
     */
    protected  Object connection = null;

    public static final String NEW_CONNECTION_ICON = "/t3/utils/fc/connman/toolbar/24x24/database_add.png";
    public static final String IMPORT_LIGHTNING_ICON = "/t3/utils/fc/connman/toolbar/24x24/database_lightning.png";
    public static final String EDIT_ICON = "/t3/utils/fc/connman/toolbar/24x24/page_white_edit.png";
    public static final String DELETE_ICON = "/t3/utils/fc/connman/toolbar/24x24/page_white_delete.png";
    public static final String CLONE_ICON = "/t3/utils/fc/connman/toolbar/24x24/page_white_copy.png";
    public static final String IMPORT_CONNECTIONS_ICON = "/t3/utils/fc/connman/toolbar/24x24/import_connections.png";
    public static final String EXPORT_CONNECTIONS_ICON = "/t3/utils/fc/connman/toolbar/24x24/export_connections.png";
    public static final String MENU_EDIT_ICON = "/t3/utils/fc/connman/menu/16x16/page_white_edit.png";
    public static final String MENU_DELETE_ICON = "/t3/utils/fc/connman/menu/16x16/page_white_delete.png";
    public static final String MENU_CLONE_ICON = "/t3/utils/fc/connman/menu/16x16/page_white_copy.png";
    public static final String MENU_CONNECT_ICON = "/t3/utils/fc/connman/menu/16x16/mini_connect.png";

    protected ConnectionsPanel connectionsPanel;

    private ToolItem newConnectionItem;
    private ToolItem editItem;
    private ToolItem deleteItem;
    private ToolItem cloneItem;
    private ToolItem importItem;
    private ToolItem exportItem;

    protected MenuItem connectMenuItem;
    protected MenuItem editMenuItem;
    protected MenuItem deleteMenuItem;
    protected MenuItem cloneMenuItem;
    protected MenuItem toUriMenuItem;
    protected MenuItem exportMenuItem;

    /**
     * Last list passed to a setConnections* method; it is stored even while the panel does not
     * exist yet, so createContents can display it once the widgets are built.
     */
    protected List connections=null;
    /**
     * Fixed at construction; when false, the Import and Export tool items and the To URI and
     * Export menu items are never created and their fields stay null.
     */
    protected final boolean importExportEnabled;
    /**
     * Created only under a non-commercial license, and disposed once the user boosts the license
     * from the limit dialog.
     */
    private Composite nonCommercialBanner;

    /**
     * Read without null checks by createDialogArea, setConnections and the restriction checks, so
     * it must be assigned through setLicenseChecker before the dialog is opened.
     */
    LicenseChecker licenseChecker;
    /**
     * Created once in the constructor so that setLicenseChecker can detach this same instance from
     * a previous checker.
     */
    private LicenseListener licenseListener;

    //-----------------------------------------------------------------------------------------

    public ConnectionManagerWindow(Shell parentShell, boolean supportsImportExport) {
        super(parentShell);
        this.importExportEnabled = supportsImportExport;
        // Refreshes the table whenever the license state changes; the null check covers
        // notifications that arrive before createDialogArea has built the panel.
        licenseListener = (licenseChecker) -> {
            if (connectionsPanel != null) {
                connectionsPanel.refresh();
            }
        };
    }

    //-----------------------------------------------------------------------------------------

    void updateToolbarState(boolean enabled) {
        // Also reached from the connect callbacks and from the waiting thread's async runnable,
        // which may run after the window has closed, so a disposed shell ends the call before any
        // widget is touched.
        if (SwtUtils.isDisposed(this.getShell())) {
            return;
        }

        Table table = connectionsPanel.getTable();
        // The enabled flag overrides the selection, so passing false disables every
        // selection-based action while New stays enabled. Example: three selected rows with
        // enabled true give someSelected true and singleSelected false, enabling Delete and Export
        // but not Edit, Clone, Connect or OK.
        boolean singleSelected = enabled && table.getSelectionCount() == 1;
        boolean someSelected = enabled && table.getSelectionCount() >= 1;
        SwtUtils.setEnabled(newConnectionItem, true);
        SwtUtils.setEnabled(editItem, singleSelected);
        SwtUtils.setEnabled(deleteItem, someSelected);
        SwtUtils.setEnabled(cloneItem, singleSelected);
        SwtUtils.setEnabled(exportItem, someSelected);
        // getButton(OK) is only available once the button bar exists; the first call of this
        // method comes from createContents, after super.createContents has built it.
        this.getButton(OK).setEnabled(singleSelected);

        SwtUtils.setEnabled(cloneMenuItem, singleSelected);
        SwtUtils.setEnabled(deleteMenuItem, someSelected);
        SwtUtils.setEnabled(editMenuItem, singleSelected);
        SwtUtils.setEnabled(connectMenuItem, singleSelected);
        SwtUtils.setEnabled(toUriMenuItem, singleSelected);
        SwtUtils.setEnabled(exportMenuItem, someSelected);
    }

    //-----------------------------------------------------------------------------------------

    protected void setConnections(List connections) {
        // Replaces the viewer input, then updates the license notifications: showUpgradeMessage
        // under a non-commercial license, otherwise the limit-reached key is raised on the panel's
        // notification center.
        TableViewer tableViewer = connectionsPanel.getTableViewer();
        tableViewer.setInput(connections);
        if (licenseChecker.isNonCommercial()) {
            showUpgradeMessage();
        } else {
            showConnectionLimitReached();
        }
    }

    @Override
    protected Control createContents(Composite parent) {
        // super.createContents builds both the dialog area (and so connectionsPanel) and the
        // button bar, so the stored list and the toolbar state can only be applied after it
        // returns.
        Composite composite = (Composite)super.createContents(parent);

        Table table = connectionsPanel.getTable();
        // A list set before the dialog opened is shown now with its first row selected; with a
        // null or empty list the table starts with no selection.
        if (null != connections) {
            setConnections(connections);
            if (connections.size()>0)
                table.setSelection(0);
        }
        updateToolbarState(true);

        // With focus on the table and a row selected, Return connects right away through
        // ConnectionKeyListener.
        if (table.getSelectionCount()> 0)
            table.setFocus();

        return composite;
	}

    @Override
	protected Control createDialogArea(Composite parent) {
		Composite composite = (Composite)super.createDialogArea(parent);

		// The 640 by 300 hint sets the preferred size of the area, and grab lets it take any extra
		// space when the shell is resized.
		composite.setLayoutData(LayoutDataBuilder.fillDefaults()
                .grab(true, true)
                .hint(640, 300)
                .create());
		composite.setLayout(LayoutBuilder.fillDefaults()
                .margins(0, 0)
                .spacing(0, 0)
                .create());

        // Composite that will contain the Tool Bar
        Composite toolBarComposite = new Composite(composite, SWT.NONE);
        toolBarComposite.setLayout(LayoutBuilder.fillDefaults()
                .margins(0, 0)
                .extendedMargins(0, 1, 0, 0)
                .numColumns(1)
                .create());
        toolBarComposite.setLayoutData(LayoutDataBuilder.fillDefaults()
                .align(SWT.FILL, SWT.FILL)
                .grab(true, false)
                .create());

        // Reuses the shell's native toolbar when the platform provides one, otherwise a flat
        // toolbar is created inside toolBarComposite.
        ToolBar toolBar = getShell().getToolBar();
        if (toolBar == null) {
            toolBar = new ToolBar(toolBarComposite, SWT.FLAT | SWT.RIGHT);
        }
        toolBar.setLayoutData(LayoutDataBuilder.swtDefaults()
                .align(SWT.FILL, SWT.FILL)
                .span(1, 1)
                .grab(false, false)
                .create());

        // Only New is enabled from the start; Edit, Delete and Clone begin disabled and are
        // switched by updateToolbarState once a row is selected.
        newConnectionItem = new ToolItem(toolBar, SWT.PUSH);
        newConnectionItem.setText("&New Connection");
        newConnectionItem.setImage(GuiImages.getImage(NEW_CONNECTION_ICON));
        newConnectionItem.setData("@@_3T_COMPONENT_ID_@@", "NEW_CONNECTION_BUTTON");
        newConnectionItem.addSelectionListener(new NewConnectionListener(this));

        // Separator
        new ToolItem(toolBar, SWT.SEPARATOR);

        editItem = new ToolItem(toolBar, SWT.PUSH);
        // On Linux the Edit, Delete and Clone items show only their icon with a tooltip; elsewhere
        // they get a text label with a mnemonic.
        if (OsUtils.isLinux()) {
            editItem.setToolTipText("Edit");
        } else {
            editItem.setText("&Edit");
        }
        editItem.setImage(GuiImages.getImage(EDIT_ICON));
        SwtUtils.setEnabled(editItem, false);
        editItem.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                editSelected();
            }
        });

        deleteItem = new ToolItem(toolBar, SWT.PUSH);
        if (OsUtils.isLinux()) {
            deleteItem.setToolTipText("Delete");
        } else {
            deleteItem.setText("&Delete");
        }
        deleteItem.setImage(GuiImages.getImage(DELETE_ICON));
        SwtUtils.setEnabled(deleteItem, false);
        deleteItem.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                deleteSelected();
            }
        });

        cloneItem = new ToolItem(toolBar, SWT.PUSH);
        if (OsUtils.isLinux()) {
            cloneItem.setToolTipText("Clone");
        } else {
            cloneItem.setText("&Clone");
        }
        cloneItem.setImage(GuiImages.getImage(CLONE_ICON));
        SwtUtils.setEnabled(cloneItem, false);
        cloneItem.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                cloneSelected();
            }
        });

        // Separator
        new ToolItem(toolBar, SWT.SEPARATOR);

        // Import and Export are created enabled, but updateToolbarState later ties Export to
        // having at least one selected row; Import is never changed there.
        if (importExportEnabled) {
            importItem = new ToolItem(toolBar, SWT.PUSH);
            importItem.setText("Import");
            importItem.setImage(GuiImages.getImage(IMPORT_CONNECTIONS_ICON));
            SwtUtils.setEnabled(importItem, true);
            importItem.addSelectionListener(new ImportConnectionsListener(this));

            exportItem = new ToolItem(toolBar, SWT.PUSH);
            exportItem.setText("Export");
            exportItem.setImage(GuiImages.getImage(EXPORT_CONNECTIONS_ICON));
            SwtUtils.setEnabled(exportItem, true);
            exportItem.addSelectionListener(new SelectionAdapter() {
                @Override
                public void widgetSelected(SelectionEvent e) {
                    onExportRequested();
                }
            });
        }

        // The panel is added after the toolbar composite, so it sits after the toolbar and grabs
        // the remaining space.
        connectionsPanel = new ConnectionsPanel(composite);
        connectionsPanel.setLayoutData(LayoutDataBuilder.swtDefaults()
                .align(SWT.FILL, SWT.FILL)
                .span(1, 1)
                .grab(true, true)
                .create());
        connectionsPanel.getFilterField().setToolTipText("Filter connections by name or by server.");

        Table table = connectionsPanel.getTable();

        // After each filter change the toolbar is recomputed from whether the table still has a
        // selected row.
        connectionsPanel.getFilterField().setFilterListener(() -> {
                updateToolbarState(table.getSelectionIndex() >= 0);
        });

        Color errorColor = null;

        // Dark gray is passed to ConnectionStyleProvider as its error color; system colors belong
        // to the display and are not disposed here.
        errorColor = Display.getCurrent().getSystemColor(SWT.COLOR_DARK_GRAY);
        connectionsPanel.setStyleProvider(new ConnectionStyleProvider(errorColor));

        // Additionally update when selecting another item
        table.addSelectionListener(new SelectionAdapter() {

            @Override
            public void widgetSelected(SelectionEvent e) {
                // getSelectionIndex is -1 when nothing is selected, which passes false and
                // disables every selection-based action.
                updateToolbarState(table.getSelectionIndex() >= 0);
            }
        });

        // Double-click, Return, Delete and Backspace on the table reach connectSelected and
        // deleteSelected through these two listeners.
        table.addMouseListener(new ConnectionDoubleClickListener(this));
        table.addKeyListener(new ConnectionKeyListener(this));

        TableViewer tableViewer = connectionsPanel.getTableViewer();

        // Rows are dragged as plain text, and move is the only operation offered by the drag
        // source and accepted by the drop target.
        Transfer[] dndTypes = new Transfer[] { TextTransfer.getInstance() };

        int operations = DND.DROP_MOVE;
        tableViewer.addDragSupport(operations, dndTypes, createDragSourceListener());
        tableViewer.addDropSupport(operations, dndTypes, createDropTargetListener());

        // The context menu repeats Edit, Delete and Clone from the toolbar and adds Connect, which
        // becomes its default item.
        Menu menu = new Menu(table);
        connectMenuItem = new MenuItem(menu, SWT.PUSH);
        new MenuItem(menu, SWT.SEPARATOR); // Separator
        editMenuItem = new MenuItem(menu, SWT.PUSH);
        deleteMenuItem = new MenuItem(menu, SWT.PUSH);
        cloneMenuItem = new MenuItem(menu, SWT.PUSH);
        new MenuItem(menu, SWT.SEPARATOR); // Separator

        connectMenuItem.setText("&Connect");
        editMenuItem.setText("&Edit...");
        deleteMenuItem.setText("&Delete...    ");
        cloneMenuItem.setText("&Clone...");

        connectMenuItem.setImage(GuiImages.getImage(MENU_CONNECT_ICON));
        editMenuItem.setImage(GuiImages.getImage(MENU_EDIT_ICON));
        deleteMenuItem.setImage(GuiImages.getImage(MENU_DELETE_ICON));
        cloneMenuItem.setImage(GuiImages.getImage(MENU_CLONE_ICON));

        menu.setDefaultItem(connectMenuItem);
        connectMenuItem.addSelectionListener(new ConnectListener(this));
        editMenuItem.addSelectionListener(new EditListener(this));
        deleteMenuItem.addSelectionListener(new DeleteListener(this));
        cloneMenuItem.addSelectionListener(new CloneListener(this));

        // To URI and Export menu items exist only with import and export support; otherwise their
        // fields stay null.
        if (importExportEnabled) {
            toUriMenuItem = new MenuItem(menu, SWT.PUSH);
            exportMenuItem = new MenuItem(menu, SWT.PUSH);

            toUriMenuItem.setText("&To URI...");
            exportMenuItem.setText("&Export...");

            toUriMenuItem.addSelectionListener(new ToUriListener(this));
            exportMenuItem.addSelectionListener(new SelectionAdapter() {
                @Override
                public void widgetSelected(SelectionEvent e) {
                    onExportRequested();
                }
            });
        }

        table.setMenu(menu);

        // All menu items start disabled; updateToolbarState enables them once a row is selected.
        SwtUtils.setEnabled(connectMenuItem, false);
        SwtUtils.setEnabled(editMenuItem, false);
        SwtUtils.setEnabled(deleteMenuItem, false);
        SwtUtils.setEnabled(cloneMenuItem, false);
        SwtUtils.setEnabled(toUriMenuItem, false);
        SwtUtils.setEnabled(exportMenuItem, false);

        // The banner is added last to the composite, below the table, and only under a
        // non-commercial license; hideNonCommercialBanner disposes it.
        if (licenseChecker.isNonCommercial()) {
            nonCommercialBanner = new Composite(composite, SWT.WRAP);
            nonCommercialBanner.setLayout(LayoutBuilder.fillDefaults().margins(5, 5).create());
            nonCommercialBanner.setLayoutData(LayoutDataBuilder.fillDefaults().grab(true, false).create());
            Label label = new Label(nonCommercialBanner, SWT.WRAP);
            label.setLayoutData(LayoutDataBuilder.fillDefaults().grab(true, false).align(SWT.BEGINNING, SWT.CENTER).create());
            String message =   "If you require more than three connections for your non-commercial project, please get in touch with us " +
                    "and tell us more about your needs. We\u2019ll be more than happy to sort you out with a custom non-commercial license.\n";
            label.setText(message);
        }

		return composite;
	}

    //-----------------------------------------------------------------------------------------

    void selectItems(Collection<ConnectionInfo> items) {
        TableViewer tableViewer = connectionsPanel.getTableViewer();
        // The viewer maps the given ConnectionInfo elements to rows, so callers select by element
        // rather than by row index.
        tableViewer.setSelection(new StructuredSelection(items.toArray()));
        updateToolbarState(true);
    }

    //-----------------------------------------------------------------------------------------

    void refreshLayout() {
        Table table = connectionsPanel.getTable();
        // layout(true, true) flushes cached sizes and lays out the table's parent with every
        // descendant; the table gets focus back only when it has a selection.
        table.getParent().layout(true, true);
        if (table.getSelectionCount() > 0)
            table.setFocus();
    }

    //-----------------------------------------------------------------------------------------

    protected ConnectDialog createConnectDialog() {
        // Subclasses may override this to supply their own connect dialog; connectSelected sets
        // the callbacks and connection on whatever is returned.
        return new ConnectDialog(getShell());
    }

    //-----------------------------------------------------------------------------------------

    public void setConnectionsAndSelect(List connections, ConnectionInfo select) {
        // The list is stored before the panel check, so a call made before the dialog opens is
        // applied later by createContents, which selects the first row instead of select.
        this.connections = connections;

        if (connectionsPanel == null) {
            return;
        }

        setConnections(connections);
        // indexOf returns -1 when select is not in the list; SWT clears the selection and ignores
        // an out-of-range index, so the table ends with no selection.
        connectionsPanel.getTable().setSelection(connections.indexOf(select));
        updateToolbarState(true);
    }

    //-----------------------------------------------------------------------------------------

    public void setConnectionsKeepSelection(List connections) {
        this.connections = connections;
        if (connectionsPanel == null) {
            return;
        }
        Table table = connectionsPanel.getTable();
        // The old row index is read before the input is replaced and then clamped to the new size.
        // Example: row 5 was selected and the new list has 3 entries, so row 2 is selected; an
        // empty list gives -1 and no selection.
        int selectionIndex = table.getSelectionIndex();
        setConnections(connections);
        if (selectionIndex >= this.connections.size()) {
            selectionIndex = this.connections.size() - 1;
        }
        table.setSelection(selectionIndex);
        updateToolbarState(true);
    }

    //-----------------------------------------------------------------------------------------

    public Object getConnection() {
        // Null until a connect attempt has produced a connection; callers read it after the dialog
        // has closed with OK.
        return connection;
    }

    //-----------------------------------------------------------------------------------------

    public void setConnectionsAndSelectIndex(List connections, int index) {
        this.connections = connections;

        if (connectionsPanel == null) {
            return;
        }

        Table table = connectionsPanel.getTable();
        // The old index is read before the input changes so a negative index can restore it,
        // clamped as in setConnectionsKeepSelection. Example: old selection 4, a new list of 3 and
        // index -1 select row 2.
        int selectionIndex = table.getSelectionIndex();
        setConnections(connections);

        // A negative index keeps the old selection.
        if (index >= 0) {
            table.setSelection(index);
        } else {
            if (selectionIndex >= this.connections.size()) {
                selectionIndex = this.connections.size() - 1;
            }
            table.setSelection(selectionIndex);
        }
        updateToolbarState(true);
    }

    //-----------------------------------------------------------------------------------------

    public LicenseChecker getLicenseChecker() {
        return licenseChecker;
    }

    //-----------------------------------------------------------------------------------------

    public void setLicenseChecker(LicenseChecker licenseChecker) {
        // The shared listener moves from the old checker to the new one, so only the current
        // checker refreshes this window; passing null just detaches it.
        if (this.licenseChecker != null) {
            this.licenseChecker.removeLicenseListener(licenseListener);
        }

        this.licenseChecker = licenseChecker;

        if (this.licenseChecker != null) {
            licenseChecker.addLicenseListener(licenseListener);
        }
    }

    //-----------------------------------------------------------------------------------------

    void updateNewConnectionItem(boolean enabled) {
        // New is handled apart from updateToolbarState, which always enables it, so this call must
        // come after updateToolbarState to keep New disabled.
        if (SwtUtils.isDisposed(this.getShell())) {
            return;
        }

        SwtUtils.setEnabled(newConnectionItem, enabled);
    }

    //-----------------------------------------------------------------------------------------

    protected DragSourceListener createDragSourceListener() {
        // Only dragOver and dragFinished are overridden, both with empty bodies; the remaining
        // drag behavior comes from CmDragSourceListener over the same viewer.
        TableViewer tableViewer = connectionsPanel.getTableViewer();
        return new CmDragSourceListener(tableViewer) {
            @Override
            public void dragOver(DragSourceEvent event) {
                // do nothing
            }

            @Override
            public void dragFinished(DragSourceEvent event) {
                // do nothing
            }
        };
    }

    //-----------------------------------------------------------------------------------------

    protected DropTargetListener createDropTargetListener() {
        // dropAccept, dragOperationChanged, dragEnter and dropProcessed are overridden with empty
        // bodies; the rest of the drop handling comes from CmDropTargetListener.
        TableViewer tableViewer = connectionsPanel.getTableViewer();
        return new CmDropTargetListener(tableViewer) {

            @Override
            public void dropAccept(DropTargetEvent event) {
                // do nothing
            }

            @Override
            public void dragOperationChanged(DropTargetEvent event) {
                // do nothing
            }

            @Override
            public void dragEnter(DropTargetEvent event) {
                // do nothing
            }

            @Override
            public void dropProcessed(DropTargetEvent event, ConnectionInfo selectedNode, ConnectionInfo targetNode) {
                // do nothing
            }
        };
    }

    //-----------------------------------------------------------------------------------------

    protected void onNewConnection() {
        // The origin string labels the limit dialog in usage tracking; a non-commercial user who
        // does not boost the license gets no new connection.
        if (isNewConnectionRestricted("new-connection")) {
            return;
        }
        getConnectionManager().createNewConnection();
    }

    //-----------------------------------------------------------------------------------------

    protected void deleteSelected() {
        TableViewer tableViewer = connectionsPanel.getTableViewer();
        // Several rows may be selected; the viewer returns the selected ConnectionInfo elements as
        // a list, and an empty selection ends the call without a prompt.
        List selected = ((IStructuredSelection)tableViewer.getSelection()).toList();
        if (selected.isEmpty())
            return;

        String details;
        // A single row is named with its address and summary, while several rows only give a
        // count. Example: three rows produce "You are about to permanently delete 3 connections."
        if (selected.size() == 1) {
            details = String.format(
                    "You are about to permanently delete:%n[\"%s\" %s %s] %n%nAre you sure?",
                    ((ConnectionInfo)selected.get(0)).getName(),
                    ((ConnectionInfo)selected.get(0)).getAddress(false),
                    ((ConnectionInfo)selected.get(0)).getSummary());
        }
        else
            details = String.format(
                    "You are about to permanently delete %d connections.%n%nAre you sure?",
                    selected.size());

        // Declining the confirmation deletes nothing; otherwise only the ids of the selected rows
        // are passed to the connection manager.
        if (!MessageDialog.openConfirm(getShell(), "Are you sure?", details))
            return;

        List ids = (List)selected.stream().map(v -> ((ConnectionInfo)v).getId()).collect(Collectors.toList());
        getConnectionManager().deleteConnections(ids);
    }

    //-----------------------------------------------------------------------------------------

    protected void cloneSelected() {
        IStructuredSelection selected =
                (IStructuredSelection) connectionsPanel.getTableViewer().getSelection();
        // Cloning needs exactly one selected row; the license check runs afterwards, so the limit
        // dialog never appears when there is nothing to clone.
        if (selected.size() != 1)
            return;
        ConnectionInfo connectionItem = (ConnectionInfo) selected.getFirstElement();
        if (isNewConnectionRestricted("clone-connection")) {
            return;
        }
        getConnectionManager().cloneConnection(connectionItem.getId());
    }

    //-----------------------------------------------------------------------------------------

    protected void editSelected() {
        // With no selected row the selection-based actions are disabled and nothing is edited.
        int selectionIndex = connectionsPanel.getTable().getSelectionIndex();
        if (selectionIndex < 0) {
            updateToolbarState(false);
            return;
        }
        TableViewer tableViewer = connectionsPanel.getTableViewer();
        IStructuredSelection selected = (IStructuredSelection)tableViewer.getSelection();
        ConnectionInfo connectionItem = (ConnectionInfo)selected.getFirstElement();
        // isConnectionRestricted asks the checker about this specific entry, whereas the new and
        // clone paths only check the license type.
        if (isConnectionRestricted("edit-connection", connectionItem)) {
            return;
        }
        // Only an edit that the connection manager reports as done reloads the connection store
        // and saves the application state.
        if (getConnectionManager().editConnection(connectionItem.getId())) {
            AppState.getInstance().getConnectionStore().reload();
            AppState.getInstance().save();
        }
    }

    //-----------------------------------------------------------------------------------------

    protected void connectSelected() {
        Table table = connectionsPanel.getTable();
        // Without a selection the call returns and the toolbar is left as it is.
        if (table.getSelectionIndex() < 0) {
            return;
        }
        // updateToolbarState(false) enables New, so updateNewConnectionItem(false) must follow it
        // to keep New disabled while connecting; the code below re-enables both in the same order.
        updateToolbarState(false);
        updateNewConnectionItem(false);

        Future<Object> fConnection = null;
        try {
            IStructuredSelection selection =
                    (IStructuredSelection) connectionsPanel.getTableViewer().getSelection();
            ConnectionInfo connectionItem = (ConnectionInfo) selection.getFirstElement();
            // A refused connect enables the toolbar again.
            if (isConnectionRestricted("connect-connection", connectionItem)) {
                updateToolbarState(true);
                updateNewConnectionItem(true);
                return;
            }
            // The dialog gets an abort callback that cancels the attempt in the connection manager
            // and a finished callback that restores the window's controls.
            ConnectDialog connectDialog = createConnectDialog();

            connectDialog.setAbortCallback(new AbortConnectCallback() {
                @Override
                public void onAbort() {
                    getConnectionManager().abortConnect();
                }
            });

            connectDialog.setFinishedCallback(new ConnectFinishedCallback() {
                @Override
                public void onFinished() {
                    if (SwtUtils.isDisposed(getShell())) {
                        return; // Don't bother fixing up the window if it has been destroyed.
                    }

                    table.setEnabled(true);
                    updateToolbarState(true);
                    updateNewConnectionItem(true);
                }
            });

            connectDialog.setConnection(connectionItem);

            // startConnection returns a Future for the eventual connection; an exception anywhere
            // in this block is logged and leaves fConnection null, which takes the re-enable
            // branch below.
            fConnection = getConnectionManager().startConnection(
                    connectionItem, ConnectType.CONNECT, connectDialog);

        } catch(Exception e) {
            Logger.error(e, "Unexpected Exception while attempting to connect.");
        }

        if (fConnection != null) {
            final Future<Object> pendingConnection = fConnection;
            // Future.get blocks, so it runs on a separate named thread instead of the UI thread;
            // the follow-up is posted with asyncExec because SWT widgets may only be touched on
            // the UI thread.
            NamedThread thread = new NamedThread(() -> {

                try {
                    // Will block here until we get a connection or user aborts.
                    connection = pendingConnection.get();

                    Display.getDefault().asyncExec(() -> {
                        // A non-null connection ends the dialog with OK; a null result re-enables
                        // the controls and keeps the window open.
                        if (connection != null) {
                            setReturnCode(OK);
                            close();
                        } else {
                            updateToolbarState(true);
                            updateNewConnectionItem(true);
                            if (!SwtUtils.isDisposed(table))
                                table.setEnabled(true);
                        }
                    });

                } catch (InterruptedException | ExecutionException e) {
                    Logger.error(e);
                }
            }, "ConnectionManagerWindow::beginConnect.getConnection");
            thread.start();
        } else {
            // With no Future nothing is pending, so the controls are enabled again right away.
            updateToolbarState(true);
            updateNewConnectionItem(true);
            table.setEnabled(true);
        }
    }

    //-----------------------------------------------------------------------------------------

    @Override
    protected void okPressed() {
        // do not close, connectSelected starts the connection flow
        connectSelected();
    }

    //-----------------------------------------------------------------------------------------

    @Override
    protected void cancelPressed() {
        // While a connect is in progress, Cancel aborts it and restores the controls instead of
        // closing the dialog; otherwise it closes as usual.
        Logger.debug("Cancel pressed. manager is connection: {0}", getConnectionManager().isConnecting());
        if (getConnectionManager().isConnecting()) {
            getConnectionManager().abortConnect();
            updateToolbarState(true);
            updateNewConnectionItem(true);
        } else {
            super.cancelPressed();
        }
    }

    //-----------------------------------------------------------------------------------------

    protected void onImportRequested() {

    }

    //-----------------------------------------------------------------------------------------

    protected void onExportRequested() {

    }

    //-----------------------------------------------------------------------------------------

    protected void onToUriRequested() {
    }

    //-----------------------------------------------------------------------------------------

    protected abstract ConnectionManager getConnectionManager();

    //-----------------------------------------------------------------------------------------

    final boolean isNewConnectionRestricted(String actionOrigin) {
        // Under a non-commercial license every new or cloned connection goes through the limit
        // dialog and is refused unless the user boosts the license; other licenses are not
        // restricted here.
        if (licenseChecker.isNonCommercial()) {
            return !showConnectionLimitDialog(actionOrigin);
        }
        return false;
    }

    //-----------------------------------------------------------------------------------------

    private boolean isConnectionRestricted(String actionOrigin, ConnectionInfo connectionItem) {
        // The checker decides per entry; an unrestricted entry skips the dialog.
        if (licenseChecker.isRestricted(connectionItem)) {
            return !showConnectionLimitDialog(actionOrigin);
        }
        return false;
    }

    //-----------------------------------------------------------------------------------------

    final boolean showConnectionLimitDialog(String actionOrigin) {

        // The dialog offers the unrestricted-connections feature; its result decides which
        // notifications follow and is logged together with the action origin.
        TrialDialogResult result = AppCore.showTrialDialog(
            getShell(),
            "You've Used Up Your Three Free Connections",
            "The non-commercial license gives you access to all features of Acme Workbench for free and allows you to keep three connections active in the Connection Manager.\n" +
                    "If you wish to work with unlimited connections, please upgrade to a commercial license. A commercial edition can be had for less than the cost of a cup of good coffee per week.",
            Feature.MANAGE_UNRESTRICTED_NUMBER_OF_CONNECTIONS);

        // Without a boost the upgrade notification is shown; with one the limit-reached key is
        // raised and the banner removed. The method returns true only for a boosted result.
        if (!TrialDialogResult.wasBoosted(result)) {
            showUpgradeMessage();
        } else {
            showConnectionLimitReached();
            hideNonCommercialBanner();
        }

        UsageTracker.INSTANCE.logNonCommercialRestrictionsOnConnectionsDialogShown(actionOrigin, result.name());
        return TrialDialogResult.wasBoosted(result);
    }

    //-----------------------------------------------------------------------------------------

    private void showConnectionLimitReached() {
        connectionsPanel.getNotificationCenter()
                .raise(NotificationKey.NON_COMMERCIAL_CONNECTION_COUNT_LIMIT_REACHED);
    }

    //-----------------------------------------------------------------------------------------

    private void hideNonCommercialBanner() {
        // After disposal the parent is laid out again, so its other children take over the space
        // the banner used.
        if (SwtUtils.isDisposed(nonCommercialBanner)) {
            return;
        }
        Composite parent = nonCommercialBanner.getParent();
        nonCommercialBanner.dispose();
        parent.layout(true, true);
    }

    //-----------------------------------------------------------------------------------------

    private void showUpgradeMessage() {
        // Only non-commercial licenses get these notifications.
        if (!licenseChecker.isNonCommercial()) {
            return;
        }

        NotificationCenter notificationCenter = connectionsPanel.getNotificationCenter();
        String upgradeAddress = "https://shop.example/buy/?utm_source=noncomm&utm_medium=connection-manager&utm_campaign=inapp";

        // An exceeded limit shows the exceeded message, otherwise the reached message. Each branch
        // returns early when the key it would raise with text is already raised, so repeated calls
        // from setConnections do not raise it again. Before that, each branch raises the other key
        // without text.
        if (licenseChecker.isLimitExceeded()) {
            if (notificationCenter.isRaised(NotificationKey.NON_COMMERCIAL_CONNECTION_COUNT_LIMIT_EXCEEDED)) {
                return;
            }
            notificationCenter.raise(NotificationKey.NON_COMMERCIAL_CONNECTION_COUNT_LIMIT_REACHED);
            notificationCenter.raiseWithMessage(NotificationKey.NON_COMMERCIAL_CONNECTION_COUNT_LIMIT_EXCEEDED,
                    "Your non-commercial license entitles you to save up to three connections. " +
                            "To work with unlimited connections please " + "<a href=\"" + upgradeAddress + "\">upgrade to a commercial license</a>.");
        }

        else {
            if (notificationCenter.isRaised(NotificationKey.NON_COMMERCIAL_CONNECTION_COUNT_LIMIT_REACHED)) {
                return;
            }
            notificationCenter.raise(NotificationKey.NON_COMMERCIAL_CONNECTION_COUNT_LIMIT_EXCEEDED);
            notificationCenter.raiseWithMessage(NotificationKey.NON_COMMERCIAL_CONNECTION_COUNT_LIMIT_REACHED,
                    "You have now used up the three connections enabled by the free non-commercial license. " +
                            "To work with unlimited connections please " + "<a href=\"" + upgradeAddress + "\">upgrade to a commercial license</a>. \n" +
                            "A commercial edition can be had for less than the cost of a cup of good coffee per week.");
        }
    }

}
