/*
 * Opens a modal, blocking connection manager window over the connection store held by AppState. A
 * MongoConnectionManager edits and saves that store's live list, and a LicenseChecker counts the
 * same list, so both see each change at once. Import reads a chosen XML file and hands the list to
 * the manager, which appends it; export writes just the selected rows in the same format; the URI
 * action shows the first selected connection. Read and write failures are logged and shown in an
 * error dialog.
 */
package t3.utils.connman;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.util.List;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Shell;
import org.pmw.tinylog.Logger;

import t3.dataman.actions.AppState;
import t3.utils.ThrowableUtils;

/**
 * The MongoDB connection manager: the saved connections of AppState's connection store, with
 * import and export of connections as XML files and a connection's mongodb:// URI. After OK,
 * getConnection() gives the opened Connection.
 */
public class MongoConnectionManagerWindow extends ConnectionManagerWindow {
    private final MongoConnectionManager connectionManager;

    public MongoConnectionManagerWindow(Shell parentShell) {
        super(parentShell, true);
        setBlockOnOpen(true);
        setShellStyle(SWT.APPLICATION_MODAL | SWT.TITLE | SWT.CLOSE | SWT.RESIZE);
        setWindowTitle("Connection Manager");
        setSettingsPrefix("ConnectionManagerWindow_");

        ConnectionStore store = AppState.getInstance().getConnectionStore();
        connectionManager = new MongoConnectionManager(this, store);
        // The checker is given the store's own list, so its limit follows adds, deletes and moves.
        setLicenseChecker(new LicenseChecker(store.getConnections()));
        setConnectionsKeepSelection(store.getConnections());
    }

    @Override
    protected ConnectionManager getConnectionManager() {
        return connectionManager;
    }

    /**
     * Stops listening to licence changes once closed.
     */
    @Override
    public boolean close() {
        // super.close() may refuse; the licence checker is dropped only once the window has really
        // closed.
        if (!super.close()) {
            return false;
        }
        setLicenseChecker(null);
        return true;
    }

    @Override
    protected void onImportRequested() {
        FileDialog dialog = new FileDialog(getShell(), SWT.OPEN);
        dialog.setText("Import Connections");
        dialog.setFilterExtensions(new String[] { "*.xml", "*" });
        String file = dialog.open();
        // A cancelled dialog gives null.
        if (file == null) {
            return;
        }
        try {
            connectionManager.importConnections(ConnectionStore.read(Paths.get(file)));
        } catch (IOException | RuntimeException e) {
            Logger.error(e, "Could not import connections from {0}", file);
            MessageDialog.openError(getShell(), "Import Connections", "Could not import connections from " + file + ":\n\n" + ThrowableUtils.describe(e));
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    protected void onExportRequested() {
        List<ConnectionInfo> selected = ((IStructuredSelection) connectionsPanel.getTableViewer().getSelection()).toList();
        // With nothing selected the save dialog is not even opened.
        if (selected.isEmpty()) {
            return;
        }
        FileDialog dialog = new FileDialog(getShell(), SWT.SAVE);
        dialog.setText("Export Connections");
        dialog.setFilterExtensions(new String[] { "*.xml", "*" });
        dialog.setFileName("connections.xml");
        // Lets the dialog ask before replacing an existing file.
        dialog.setOverwrite(true);
        String file = dialog.open();
        if (file == null) {
            return;
        }
        try {
            ConnectionStore.write(Paths.get(file), selected);
        } catch (IOException | RuntimeException e) {
            Logger.error(e, "Could not export connections to {0}", file);
            MessageDialog.openError(getShell(), "Export Connections", "Could not export connections to " + file + ":\n\n" + ThrowableUtils.describe(e));
        }
    }

    @Override
    protected void onToUriRequested() {
        // Only the first selected row is used; with none, nothing is shown.
        ConnectionInfo info = (ConnectionInfo) ((IStructuredSelection) connectionsPanel.getTableViewer().getSelection()).getFirstElement();
        if (info != null) {
            MessageDialog.openInformation(getShell(), "Connection URI", toUri(info));
        }
    }

    /**
     * The mongodb:// URI of the connection, with its user but not its password.
     */
    static String toUri(ConnectionInfo info) {
        StringBuilder uri = new StringBuilder("mongodb://");
        if (info.isSecured()) {
            uri.append(URLEncoder.encode(info.getUserName(), StandardCharsets.UTF_8)).append('@');
        }
        uri.append(String.join(",", info.getServerAddresses())).append('/');
        if (info.isSecured()) {
            uri.append("?authSource=").append(URLEncoder.encode(info.getAuthSettings().getDatabase(), StandardCharsets.UTF_8));
        }
        return uri.toString();
    }
}
