package t3.utils.gui.preferences;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.program.Program;

/**
 * Opens the link's target, the UUID best-practices page, in the browser.
 */
class UuidLinkListener extends SelectionAdapter {

    final PreferencesDialog dialog;

    UuidLinkListener(final PreferencesDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void widgetSelected(final SelectionEvent e) {
        // e.text is the href of the clicked link, which the system's default browser opens.
        Program.launch(e.text);
    }
}
