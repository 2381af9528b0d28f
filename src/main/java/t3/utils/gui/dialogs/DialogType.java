package t3.utils.gui.dialogs;

import org.eclipse.jface.dialogs.MessageDialog;

/**
 * The kind of a message dialog, which decides its image.
 */
public enum DialogType {
    ERROR(MessageDialog.ERROR);

    /**
     * The MessageDialog kind constant passed to the dialog when it opens.
     */
    final int kind;

    DialogType(int kind) {
        this.kind = kind;
    }
}
