package t3.utils.gui.preferences;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

/**
 * Background updates can only be disabled while update checks are on (commercial licences).
 */
class CheckUpdatesListener extends SelectionAdapter {

    final PreferencesDialog dialog;

    CheckUpdatesListener(final PreferencesDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void widgetSelected(final SelectionEvent e) {
        // The background-updates box follows the update-checks box; it keeps its own value while
        // disabled.
        dialog.disableBackgroundUpdatesButton.setEnabled(dialog.checkUpdatesButton.getSelection());
    }
}
