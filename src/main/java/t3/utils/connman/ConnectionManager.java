package t3.utils.connman;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.Future;

import org.eclipse.swt.widgets.Shell;

/**
 * Does the work behind a ConnectionManagerWindow: keeps the saved connections, tells the window
 * the list after each change, and opens and closes connections.
 */
public interface ConnectionManager {

    /**
     * Adds the connection only when its edit dialog is confirmed; a cancelled dialog changes
     * nothing.
     */
    void createNewConnection();

    void deleteConnections(List<UUID> ids);

    void cloneConnection(UUID id);

    /**
     * True when the connection was changed and saved.
     */
    boolean editConnection(UUID id);

    /**
     * Connects in the background while the dialog shows it; the future gives the Connection, or
     * null when the connect failed (the failure is shown) or was aborted.
     */
    Future<Object> startConnection(ConnectionInfo info, ConnectType type, ConnectDialog connectDialog);

    /**
     * Makes a running startConnection close whatever it opens and give null, with no failure
     * shown.
     */
    void abortConnect();

    /**
     * True while the last started connect has not finished.
     */
    boolean isConnecting();

    ConnectionInfo findConnectionInfo(UUID id);

    /**
     * Moves the dropped connection next to the target: after it, or before it.
     */
    void moveConnection(ConnectionInfo target, UUID dropped, boolean after);

    void close(Connection connection);

    /**
     * Connects and tells the callback the new connection, or null when the connect failed.
     */
    void connect(ConnectionInfo info, Shell shell, ConnectionRefreshCallback callback);
}
