package t3.utils.gui.preferences.updates;

import org.eclipse.swt.widgets.Shell;

import t3.utils.online.updates.UpdateManager;
import t3.utils.online.updates.UpdateTrigger;

/**
 * Offers a non-commercial user a new version to download, with its changelog. "Remind Me Later"
 * uses up one of the user's reminders; once they are used up, the dialog comes back at each start.
 */
public class UpdateReadyNonCommDialog extends UpdateDialog {

    /**
     * The context is the main window's shell; the dialog needs nothing more from the window.
     */
    public UpdateReadyNonCommDialog(Shell shell, UpdateManager manager, String changelog, Shell context) {
        // There are only two buttons and no skip; the second label shows the reminders left.
        super(shell, "Update available", availableText(manager), manager, changelog, "Download Now", laterLabel(manager));
    }

    @Override
    protected void buttonPressed(int buttonId) {
        super.buttonPressed(buttonId);
        if (buttonId == 0) {
            this.manager.downloadUpdates(new String[0], false, UpdateTrigger.MANUAL);
        } else if (buttonId == 1) {
            // Counted: this uses a reminder, or waits for the next start when none are left.
            remindLater(true);
        }
    }
}
