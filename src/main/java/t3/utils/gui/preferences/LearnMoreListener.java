/*
 * Opens the telemetry page's link when its widget is selected.
 */
package t3.utils.gui.preferences;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.program.Program;

import t3.utils.ProductLink;

/**
 * Opens the page about the telemetry data in the browser.
 */
class LearnMoreListener extends SelectionAdapter {

    final PreferencesDialog dialog;

    LearnMoreListener(final PreferencesDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void widgetSelected(final SelectionEvent e) {
        // Program.launch hands the URL to the operating system's default handler, normally the
        // browser.
        Program.launch(ProductLink.TELEMETRY.getUrl());
    }
}
