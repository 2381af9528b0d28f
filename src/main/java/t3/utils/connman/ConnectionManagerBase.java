package t3.utils.connman;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;

import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.pmw.tinylog.Logger;

import t3.utils.NamedThread;
import t3.utils.ThrowableUtils;
import t3.utils.gui.preferences.DialogHelper;
import t3.utils.swt.SwtUtils;

/**
 * What the connection managers share: the saved connections in their order, saved after each
 * change and told to the window, and the connect flow with the ConnectDialog and the failure
 * dialog. A subclass says where the list is kept and how a connection is made, edited, copied,
 * opened and closed.
 */
public abstract class ConnectionManagerBase implements ConnectionManager {
    /**
     * Set by the subclass; show() allows it to be null, but createNewConnection, deleteConnections
     * and editConnection use it without a check.
     */
    protected ConnectionManagerWindow window;

    /**
     * The future of the last startConnection, which isConnecting() reads.
     */
    private Future<Object> pendingConnect;
    /**
     * Volatile: abortConnect() sets it while the connect thread reads it.
     */
    private volatile boolean aborted;

    /**
     * The live list of the saved connections.
     */
    protected abstract List<ConnectionInfo> getConnections();

    protected abstract void save();

    /**
     * A connection with the defaults the new-connection dialog starts from.
     */
    protected abstract ConnectionInfo newConnection();

    /**
     * Edits the connection in the subclass's dialog; true on OK.
     */
    protected abstract boolean openEditDialog(ConnectionInfo info, boolean isNew);

    /**
     * A copy that shares nothing with the original, the id included.
     */
    protected abstract ConnectionInfo copyOf(ConnectionInfo original);

    protected abstract Connection openConnection(ConnectionInfo info) throws Exception;

    @Override
    public void createNewConnection() {
        ConnectionInfo info = newConnection();
        if (!openEditDialog(info, true)) {
            return;
        }
        // Added only after OK, so a cancelled dialog leaves the list and the file as they were.
        getConnections().add(info);
        save();
        window.setConnectionsAndSelect(getConnections(), info);
    }

    @Override
    public void deleteConnections(List<UUID> ids) {
        // Ids not in the list are ignored; the list is saved even when nothing was removed.
        getConnections().removeIf(info -> ids.contains(info.getId()));
        save();
        window.setConnectionsKeepSelection(getConnections());
    }

    /**
     * The copy is named after the original and placed after it.
     */
    @Override
    public void cloneConnection(UUID id) {
        ConnectionInfo original = findConnectionInfo(id);
        if (original == null) {
            return;
        }
        ConnectionInfo copy = copyOf(original);
        // A fresh id, so the copy never shares the original's; lookups go by id.
        copy.setId(UUID.randomUUID());
        copy.setName(original.getName() + " (copy)");
        // Right after the original: an original at index 2 puts the copy at 3.
        getConnections().add(getConnections().indexOf(original) + 1, copy);
        save();
        show(copy);
    }

    @Override
    public boolean editConnection(UUID id) {
        ConnectionInfo info = findConnectionInfo(id);
        if (info == null || !openEditDialog(info, false)) {
            return false;
        }
        save();
        window.setConnectionsKeepSelection(getConnections());
        return true;
    }

    @Override
    public Future<Object> startConnection(ConnectionInfo info, ConnectType type, ConnectDialog connectDialog) {
        // Must run on the UI thread: Display.getCurrent() is null elsewhere, and the task posts
        // the dialog updates back through it.
        Display display = Display.getCurrent();
        Shell shell = window.getShell();
        // Reset before the thread starts, so an abort of an earlier connect does not cancel this
        // one.
        aborted = false;
        connectDialog.open();
        FutureTask<Object> connect = new FutureTask<>(() -> {
            Connection connection = null;
            Exception failure = null;
            try {
                connection = openConnection(info);
                // A connection that arrives after an abort is closed, and the future gives null.
                if (aborted) {
                    close(connection);
                    connection = null;
                }
            } catch (Exception e) {
                Logger.warn(e, "Could not connect to {0}", info.getServerLabel(true));
                failure = e;
            }
            // After an abort a failure is only logged, not shown.
            Exception shown = aborted ? null : failure;
            // The dialog is finished on the UI thread in every case, whether the connect worked,
            // failed or was aborted.
            display.asyncExec(() -> {
                connectDialog.finish();
                if (shown != null) {
                    showFailure(shell, info, shown);
                }
            });
            return connection;
        });
        pendingConnect = connect;
        new NamedThread(connect, getClass().getSimpleName() + "::startConnection").start();
        return connect;
    }

    @Override
    public void abortConnect() {
        aborted = true;
    }

    @Override
    public boolean isConnecting() {
        return pendingConnect != null && !pendingConnect.isDone();
    }

    @Override
    public ConnectionInfo findConnectionInfo(UUID id) {
        for (ConnectionInfo info : getConnections()) {
            if (info.getId().equals(id)) {
                return info;
            }
        }
        return null;
    }

    @Override
    public void moveConnection(ConnectionInfo target, UUID dropped, boolean after) {
        ConnectionInfo moved = findConnectionInfo(dropped);
        // Dropping a connection on itself, or an unknown one, changes nothing.
        if (moved == null || target == null || moved.getId().equals(target.getId())) {
            return;
        }
        List<ConnectionInfo> connections = getConnections();
        // Removed first, so the target's index is taken without it: in [A,B,C,D], moving A after C
        // gives C index 1 and A lands at 2, as [B,C,A,D].
        connections.remove(moved);
        int index = connections.indexOf(findConnectionInfo(target.getId()));
        connections.add(after ? index + 1 : index, moved);
        save();
        show(moved);
    }

    /**
     * Connects on the calling thread; a failure is shown on the shell, if one is given.
     */
    @Override
    public void connect(ConnectionInfo info, Shell shell, ConnectionRefreshCallback callback) {
        Connection connection = null;
        try {
            connection = openConnection(info);
        } catch (Exception e) {
            Logger.warn(e, "Could not connect to {0}", info.getServerLabel(true));
            if (shell != null) {
                showFailure(shell, info, e);
            }
        }
        // The callback is always called, with null when the connect failed.
        callback.connectionRefreshed(null, connection);
    }

    private void show(ConnectionInfo select) {
        if (window != null) {
            window.setConnectionsAndSelect(getConnections(), select);
        }
    }

    private static void showFailure(Shell shell, ConnectionInfo info, Exception failure) {
        // A disposed shell is not used as the parent; null is passed instead.
        DialogHelper.showError(SwtUtils.isNullOrDisposed(shell) ? null : shell, "Connection failed",
                "Could not connect to " + info.getName() + " (" + info.getServerLabel(true) + "):\n\n"
                        + ThrowableUtils.describe(failure));
    }
}
