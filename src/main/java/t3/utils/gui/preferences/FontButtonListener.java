package t3.utils.gui.preferences;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.FontDialog;

/**
 * Lets the user choose the editor font; the choice is kept in the dialog's editorFont, which OK
 * saves, and shown on the button.
 */
class FontButtonListener extends SelectionAdapter {

    final PreferencesDialog dialog;
    /**
     * The font offered when the user has not chosen one yet in this dialog.
     */
    final FontData fontData;
    final Button button;

    FontButtonListener(final PreferencesDialog dialog, final FontData fontData, final Button button) {
        this.dialog = dialog;
        this.fontData = fontData;
        this.button = button;
    }

    @Override
    public void widgetSelected(final SelectionEvent e) {
        final FontDialog fontDialog = new FontDialog(button.getShell());
        // The font dialog starts from the pending choice, if there is one, so a second change
        // builds on the first.
        fontDialog.setFontList(new FontData[]{dialog.editorFont != null ? dialog.editorFont : fontData});
        final FontData chosen = fontDialog.open();
        // Null when the font dialog is cancelled.
        if (chosen != null) {
            dialog.editorFont = chosen;
            dialog.updateFontButton(chosen, button);
        }
    }
}
