package t3.utils.gui.preferences;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Shell;

/**
 * Message dialogs. The int after the message is the MessageDialog kind (ERROR, INFORMATION, ...),
 * the labels name the buttons from left to right, and "sheet" opens the dialog as a sheet. Each
 * showDialog returns the index of the pressed button, or -1 when the dialog is closed.
 */
public class DialogHelper {

    public static int showDialog(Shell shell, String title, String message, int kind, String button0, String button1, String button2, boolean sheet) {
        return open(shell, title, message, kind, sheet, 0, button0, button1, button2);
    }

    public static int showDialog(Shell shell, String title, String message, int kind, String button0, String button1, boolean sheet) {
        return open(shell, title, message, kind, sheet, 0, button0, button1);
    }

    /**
     * The heading stands above the message; defaultIndex -1 makes no button the default.
     */
    public static int showDialog(Shell shell, String title, String message, int kind, String heading, String button0, String button1, boolean sheet, int defaultIndex) {
        return open(shell, title, heading + "\n\n" + message, kind, sheet, defaultIndex, button0, button1);
    }

    public static void showError(Shell shell, String title, String message) {
        MessageDialog.openError(shell, title, message);
    }

    /**
     * The error's message under the message.
     */
    public static void showError(Shell shell, String title, String message, Throwable error) {
        MessageDialog.openError(shell, title, message + "\n\n" + (error.getMessage() != null ? error.getMessage() : error.toString()));
    }

    public static void showException(Shell shell, String title, Exception exception) {
        MessageDialog.openError(shell, title, exception.getMessage() != null ? exception.getMessage() : exception.toString());
    }

    public static boolean openQuestion(Shell shell, String title, String message) {
        return MessageDialog.openQuestion(shell, title, message);
    }

    public static void openInformation(Shell shell, String title, String message) {
        MessageDialog.openInformation(shell, title, message);
    }

    private static int open(Shell shell, String title, String message, int kind, boolean sheet, int defaultIndex, String... buttons) {
        return new MessageDialog(shell, title, null, message, kind, defaultIndex, buttons) {
            {
                if (sheet) {
                    setShellStyle(getShellStyle() | SWT.SHEET);
                }
            }
        }.open();
    }
}
