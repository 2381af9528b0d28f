package t3.utils.gui.dialogs;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Shell;

/**
 * Tells that an operation failed and offers what can be done next.
 */
public final class FailureDialog {
    private FailureDialog() {
    }

    public static Options options() {
        return new Options();
    }

    /**
     * @return the index of the pressed button, or -1 when the dialog is closed
     */
    public static int open(Shell shell, String title, String message, Options options) {
        // A null image lets the kind choose the image; index 0 makes the first button the default.
        return new MessageDialog(shell, title, null, message, options.type.kind, 0, options.buttons).open();
    }

    /**
     * The type and the buttons of the dialog.
     */
    public static class Options {
        DialogType type = DialogType.ERROR;
        /**
         * With only the default Close button, open returns 0 or -1.
         */
        String[] buttons = { IDialogConstants.CLOSE_LABEL };

        public Options type(DialogType type) {
            this.type = type;
            return this;
        }

        public Options buttons(String... buttons) {
            this.buttons = buttons;
            return this;
        }

        /**
         * The message is always shown in full, so there are no details to expand.
         */
        public Options expandDetails(boolean expand) {
            return this;
        }
    }
}
