package t3.utils.gui.preferences.updates;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

import t3.utils.online.updates.UpdateManager;
import t3.utils.online.updates.UpdateTrigger;

/**
 * Offers a non-commercial user a new version to download, with its changelog. "Remind Me Later"
 * uses up one of the user's reminders; once they are used up, the dialog comes back at each start.
 */
public class UpdateReadyNonCommDialog extends MessageDialog {
    private final UpdateManager manager;
    private final String changelog;
    private final int remindersLeft;

    /**
     * The context is the main window's shell; the dialog needs nothing more from the window.
     */
    public UpdateReadyNonCommDialog(Shell shell, UpdateManager manager, String changelog, Shell context) {
        super(shell, "Update available", null, UpdateReadyCommDialog.availableText(manager), INFORMATION, 0, "Download Now", laterLabel(manager.getRemindMeLaterCount()));
        this.manager = manager;
        this.changelog = changelog;
        this.remindersLeft = manager.getRemindMeLaterCount();
    }

    @Override
    protected Control createCustomArea(Composite parent) {
        return UpdateReadyCommDialog.createChangelog(parent, this.changelog);
    }

    @Override
    protected void buttonPressed(int buttonId) {
        super.buttonPressed(buttonId);
        if (buttonId == 0) {
            this.manager.downloadUpdates(new String[0], false, UpdateTrigger.MANUAL);
        } else if (buttonId == 1 && this.remindersLeft > 0) {
            this.manager.remindMeLater(true);
        } else if (buttonId == 1) {
            this.manager.remindMeOnNextStart(false);
        }
    }

    static String laterLabel(int remindersLeft) {
        return remindersLeft > 0 ? "Remind Me Later (" + remindersLeft + " left)" : "Remind Me on Next Start";
    }
}
