package t3.utils.gui.preferences;

import org.eclipse.swt.events.FocusAdapter;
import org.eclipse.swt.events.FocusEvent;

/**
 * Selects the number of parallel operations when the field gets the focus, so typing replaces it.
 */
class ParallelOpsFocusListener extends FocusAdapter {

    final PreferencesDialog dialog;

    ParallelOpsFocusListener(final PreferencesDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void focusGained(final FocusEvent e) {
        // This runs on every focus gain, so tabbing back into the field selects its text again.
        dialog.parallelOpsText.selectAll();
    }
}
