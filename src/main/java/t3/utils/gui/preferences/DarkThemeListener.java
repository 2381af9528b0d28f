package t3.utils.gui.preferences;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.widgets.Button;

import t3.utils.gui.theming.ThemeSettings;

/**
 * Previews the dark editor theme while the box is checked; OK commits it, Cancel reverts it.
 */
class DarkThemeListener extends SelectionAdapter {

    final PreferencesDialog dialog;

    DarkThemeListener(final PreferencesDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void widgetSelected(final SelectionEvent e) {
        // Checked previews the grey 64,64,64; unchecked passes null.
        ThemeSettings.previewColor(((Button) e.widget).getSelection() ? new RGB(64, 64, 64) : null);
    }
}
