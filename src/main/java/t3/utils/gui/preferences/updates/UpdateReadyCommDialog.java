package t3.utils.gui.preferences.updates;

import org.eclipse.swt.widgets.Shell;

import t3.utils.online.updates.UpdateManager;
import t3.utils.online.updates.UpdateTrigger;

/**
 * Offers a commercial user a new version to download, with its changelog. The user may put it off
 * as often as they like, or skip the version.
 */
public class UpdateReadyCommDialog extends UpdateDialog {

    /**
     * The context is the main window's shell; the dialog needs nothing more from the window.
     */
    public UpdateReadyCommDialog(Shell shell, UpdateManager manager, String changelog, Shell context) {
        super(shell, "Update available", availableText(manager), manager, changelog, "Download Now", "Remind Me Later", "Skip This Version");
    }

    @Override
    protected void buttonPressed(int buttonId) {
        // The base class sets the button id as the return code and closes the dialog before the
        // action below runs.
        super.buttonPressed(buttonId);
        // Ids follow the button order: 0 downloads, 1 reminds later and 2 skips.
        if (buttonId == 0) {
            this.manager.downloadUpdates(new String[0], false, UpdateTrigger.MANUAL);
        } else if (buttonId == 1) {
            // Commercial users aren't limited, so the reminder isn't counted.
            remindLater(false);
        } else if (buttonId == 2) {
            this.manager.skipThisVersion();
        }
    }
}
