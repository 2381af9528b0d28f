package t3.utils.gui.preferences.updates;

import org.eclipse.swt.widgets.Shell;

import t3.utils.online.updates.UpdateManager;

/**
 * Tells a non-commercial user that a new version has been downloaded, with its changelog, and asks
 * when to install it. Putting it off uses up one of the user's reminders, as in
 * UpdateReadyNonCommDialog.
 */
public class UpdateScheduledNonCommDialog extends UpdateDialog {

    public UpdateScheduledNonCommDialog(Shell shell, UpdateManager manager, String changelog) {
        // Unlike the commercial dialog, the third label shows the reminders left.
        super(shell, "Update ready to install", availableText(manager) + " It has been downloaded.", manager, changelog, "Update Now", "On Next Start", laterLabel(manager));
    }

    @Override
    protected void buttonPressed(int buttonId) {
        super.buttonPressed(buttonId);
        if (buttonId == 0) {
            this.manager.update();
        } else if (buttonId == 1) {
            this.manager.scheduleUpdate();
        } else if (buttonId == 2) {
            // Counted: once the reminders run out, the update waits for the next start.
            remindLater(true);
        }
    }
}
