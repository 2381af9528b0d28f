package t3.utils.gui.preferences.updates;

import org.eclipse.swt.widgets.Shell;

import t3.utils.online.updates.UpdateManager;

/**
 * Tells a commercial user that a new version has been downloaded, with its changelog, and asks
 * when to install it.
 */
public class UpdateScheduledCommDialog extends UpdateDialog {

    public UpdateScheduledCommDialog(Shell shell, UpdateManager manager, String changelog) {
        super(shell, "Update ready to install", availableText(manager) + " It has been downloaded.", manager, changelog, "Update Now", "On Next Start", "Remind Me Later");
    }

    @Override
    protected void buttonPressed(int buttonId) {
        super.buttonPressed(buttonId);
        if (buttonId == 0) {
            this.manager.update();
        } else if (buttonId == 1) {
            // Button 1 leaves the install to the next start.
            this.manager.scheduleUpdate();
        } else if (buttonId == 2) {
            // Putting it off doesn't use a reminder for commercial users.
            remindLater(false);
        }
    }
}
