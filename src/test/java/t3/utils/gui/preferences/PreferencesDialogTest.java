/*
 * Opens the preferences dialog as the Preferences menu does and drives it from a timer. The open
 * helper schedules a step for 300 ms later and then calls the static PreferencesDialog.open, which
 * blocks; the step finds the dialog through its shell's data and presses its buttons. Every value
 * the dialog passes to its close callback is recorded in closed, which shows whether a test's OK
 * was accepted. Error dialogs that open during OK are dismissed by timers queued just before the
 * press.
 */
package t3.utils.gui.preferences;

import static org.junit.jupiter.api.Assertions.*;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.Test;

import t3.utils.settings.WindowStateRegistry;

class PreferencesDialogTest {
    /**
     * OK adds one entry here, while Cancel and a refused OK add none, as the tests expect.
     */
    private final List<Object> closed = new ArrayList<>();

    @Test
    void okSavesTheSettingsForAFreshRegistry() throws Exception {
        WindowStateRegistry.getInstance().setNotifyUpdates(false);
        // Turns notifications off and background updates on, to check that the dialog will not
        // store true for background updates without notifications.
        WindowStateRegistry.getInstance().setDisableBackgroundUpdates(true);
        boolean[] backgroundBoxEnabled = new boolean[1];
        open(LicenseType.NonCommercialLicenseUser, dialog -> {
            backgroundBoxEnabled[0] = dialog.disableBackgroundUpdatesButton.getEnabled();
            dialog.initialPageSizeText.setText("75");
            // Runs OK with a page size of 75.
            press(dialog, IDialogConstants.OK_ID);
        });
        assertEquals(List.of(false), closed);
        // Without notifications the background-updates box is off and can't store true.
        assertFalse(backgroundBoxEnabled[0]);

        // Clearing the static instance through reflection makes getInstance build a new registry,
        // so the checks below see what was saved, not the old object's fields.
        Field instance = WindowStateRegistry.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        WindowStateRegistry fresh = WindowStateRegistry.getInstance();
        assertEquals(75, fresh.getInitialPageSize());
        assertFalse(fresh.isDisableBackgroundUpdates());
        assertTrue(fresh.isTelemetryEnabled());
    }

    @Test
    void invalidPageSizeShowsTheErrorAndKeepsTheDialogOpen() {
        int before = WindowStateRegistry.getInstance().getInitialPageSize();
        List<String> errorTexts = new ArrayList<>();
        boolean[] stayedOpen = new boolean[1];
        open(LicenseType.CommercialLicenseUser, dialog -> {
            Display display = dialog.getShell().getDisplay();
            dialog.initialPageSizeText.setText("0");
            // The error dialog opens while OK is being handled and blocks the press, so the timer
            // that reads its labels and closes it is queued first.
            display.timerExec(300, () -> {
                Shell error = shell(display, "Invalid Collection View Preference");
                texts(error, errorTexts);
                error.close();
            });
            press(dialog, IDialogConstants.OK_ID);
            // Checked only after the error dialog has been dismissed and OK has returned.
            stayedOpen[0] = !dialog.getShell().isDisposed();
            press(dialog, IDialogConstants.CANCEL_ID);
        });
        assertTrue(errorTexts.contains("The initial number of documents to load when opening a connection must be 1 or more. Currently, it is '0'"), errorTexts.toString());
        assertTrue(stayedOpen[0]);
        assertTrue(closed.isEmpty());
        // A refused OK changes nothing.
        assertEquals(before, WindowStateRegistry.getInstance().getInitialPageSize());
    }

    @Test
    void cancelAfterARefusedOkKeepsTheSettings() {
        int before = WindowStateRegistry.getInstance().getInitialPageSize();
        open(LicenseType.CommercialLicenseUser, dialog -> {
            Display display = dialog.getShell().getDisplay();
            dialog.initialPageSizeText.setText(String.valueOf(before + 1));
            // The page size is valid, but 99 parallel operations bring up a dialog titled
            // Background during OK. Closing that dialog refuses OK, and Cancel then discards the
            // valid page-size change as well.
            dialog.parallelOpsText.setText("99");
            display.timerExec(300, () -> shell(display, "Background").close());
            press(dialog, IDialogConstants.OK_ID);
            press(dialog, IDialogConstants.CANCEL_ID);
        });
        assertTrue(closed.isEmpty());
        assertEquals(before, WindowStateRegistry.getInstance().getInitialPageSize());
    }

    @Test
    void generalTabRichContentIsSavedForCommercialUsers() {
        boolean before = WindowStateRegistry.getInstance().isRichContent();
        open(LicenseType.CommercialLicenseUser, dialog -> {
            // Looks up the checkbox by its text inside the first tab's control.
            Button general = (Button) find(dialog.tabFolder.getItem(0).getControl(), "Enable rich content");
            general.setSelection(!before);
            // setSelection fires no Selection event, so the dialog's listener has to be notified
            // by hand.
            general.notifyListeners(SWT.Selection, new Event());
            press(dialog, IDialogConstants.OK_ID);
        });
        assertEquals(!before, WindowStateRegistry.getInstance().isRichContent());
    }

    /**
     * Opens the dialog as the Preferences menu does and runs the step on it once it shows.
     */
    private void open(LicenseType licenseType, Consumer<PreferencesDialog> step) {
        Display display = Display.getDefault();
        Shell parent = new Shell(display);
        // The step runs after 300 ms from inside the dialog's own event loop, and finds the dialog
        // through the data of the shell titled Preferences.
        display.timerExec(300, () -> step.accept((PreferencesDialog) shell(display, "Preferences").getData()));
        try {
            // Blocks until the dialog closes; the finally block disposes the parent even if the
            // step fails.
            PreferencesDialog.open(parent, PreferencesTab.GENERAL, licenseType, closed::add);
        } finally {
            parent.dispose();
        }
    }

    private static void press(PreferencesDialog dialog, int buttonId) {
        dialog.getButton(buttonId).notifyListeners(SWT.Selection, new Event());
    }

    private static Shell shell(Display display, String title) {
        // Throws NoSuchElementException when no shell has the title, which fails the step.
        return Arrays.stream(display.getShells()).filter(s -> title.equals(s.getText())).findFirst().orElseThrow();
    }

    /**
     * Collects the text of every label, depth-first.
     */
    private static void texts(Control control, List<String> texts) {
        if (control instanceof Label)
            texts.add(((Label) control).getText());
        if (control instanceof Composite)
            Arrays.stream(((Composite) control).getChildren()).forEach(c -> texts(c, texts));
    }

    private static Control find(Control control, String text) {
        if (control instanceof Button && text.equals(((Button) control).getText()))
            return control;
        if (control instanceof Composite)
            for (Control child : ((Composite) control).getChildren()) {
                Control found = find(child, text);
                if (found != null)
                    return found;
            }
        return null;
    }
}
