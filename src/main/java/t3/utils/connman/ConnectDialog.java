/*
 * Shows a non-blocking progress dialog while a connect runs, and routes both the Abort button and
 * the window's close box through one abort path. The connection must be set before open, since
 * createDialogArea reads it; either callback may be left null. The dialog stays open after an
 * abort and is closed only through finish.
 */
package t3.utils.connman;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.ProgressBar;
import org.eclipse.swt.widgets.Shell;

import t3.utils.swt.LayoutDataBuilder;

/**
 * Shown while a connection is being opened: which one, a running progress bar and Abort. It does
 * not block when opened; the connection manager closes it with finish() once the connect ends.
 */
public class ConnectDialog extends Dialog {
    private AbortConnectCallback abortCallback;
    private ConnectFinishedCallback finishedCallback;
    private ConnectionInfo connection;

    public ConnectDialog(Shell parentShell) {
        super(parentShell);
        // open() returns at once, so the caller can start the connect while the dialog is showing.
        setBlockOnOpen(false);
    }

    public void setAbortCallback(AbortConnectCallback abortCallback) {
        this.abortCallback = abortCallback;
    }

    public void setFinishedCallback(ConnectFinishedCallback finishedCallback) {
        this.finishedCallback = finishedCallback;
    }

    public void setConnection(ConnectionInfo connection) {
        this.connection = connection;
    }

    @Override
    protected void configureShell(Shell shell) {
        super.configureShell(shell);
        shell.setText("Connecting");
    }

    @Override
    protected Control createDialogArea(Composite parent) {
        Composite composite = (Composite) super.createDialogArea(parent);
        Label label = new Label(composite, SWT.NONE);
        label.setText("Connecting to " + connection.getName() + " (" + connection.getServerLabel(true) + ")...");
        ProgressBar progress = new ProgressBar(composite, SWT.INDETERMINATE);
        progress.setLayoutData(LayoutDataBuilder.fillDefaults().grab(true, false).hint(360, SWT.DEFAULT).create());
        return composite;
    }

    @Override
    protected void createButtonsForButtonBar(Composite parent) {
        createButton(parent, IDialogConstants.ABORT_ID, IDialogConstants.ABORT_LABEL, true);
    }

    @Override
    protected void buttonPressed(int buttonId) {
        // super.buttonPressed is never called, so no button closes the dialog by itself.
        if (buttonId == IDialogConstants.ABORT_ID) {
            abort();
        }
    }

    @Override
    protected void handleShellCloseEvent() {
        // Closing the window aborts instead of closing; the dialog stays up until finish.
        abort();
    }

    private void abort() {
        // Disabling Abort shows that the request was taken and stops further presses.
        getButton(IDialogConstants.ABORT_ID).setEnabled(false);
        if (abortCallback != null) {
            abortCallback.onAbort();
        }
    }

    /**
     * Closes the dialog and tells the finished callback.
     */
    void finish() {
        // The finished callback runs only after the dialog has been closed.
        close();
        if (finishedCallback != null) {
            finishedCallback.onFinished();
        }
    }
}
