package t3.utils.gui.preferences;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

/**
 * Background updates can only be disabled while update notifications are on (non-commercial
 * licences).
 */
class NotifyUpdatesListener extends SelectionAdapter {

    final PreferencesDialog dialog;

    NotifyUpdatesListener(final PreferencesDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void widgetSelected(final SelectionEvent e) {
        // Turning notifications off greys out the background-updates box but leaves that box's own
        // selection as it was.
        dialog.disableBackgroundUpdatesButton.setEnabled(dialog.notifyUpdatesButton.getSelection());
    }
}
