package t3.utils.connman;

/**
 * Told when a connect has ended, whether it succeeded, failed or was aborted.
 */
public interface ConnectFinishedCallback {
    /**
     * Called by ConnectDialog.finish, after the dialog has closed.
     */
    void onFinished();
}
