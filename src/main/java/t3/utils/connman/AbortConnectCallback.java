package t3.utils.connman;

/**
 * Told when the person aborts a connect in progress.
 */
public interface AbortConnectCallback {
    /**
     * Called on the UI thread by ConnectDialog, both for Abort and for closing its window.
     */
    void onAbort();
}
