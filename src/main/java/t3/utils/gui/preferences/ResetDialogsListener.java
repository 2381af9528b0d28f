package t3.utils.gui.preferences;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

import t3.utils.AppCore;

/**
 * Turns the "Don't show this message again" dialogs and warnings back on.
 */
class ResetDialogsListener extends SelectionAdapter {

    final PreferencesDialog dialog;

    ResetDialogsListener(final PreferencesDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void widgetSelected(final SelectionEvent e) {
        // This takes effect at once, not on OK, so Cancel doesn't undo it.
        AppCore.resetPreferences();
    }
}
