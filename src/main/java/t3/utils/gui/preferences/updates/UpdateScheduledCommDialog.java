package t3.utils.gui.preferences.updates;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

import t3.utils.online.updates.UpdateManager;

/**
 * Tells a commercial user that a new version has been downloaded, with its changelog, and asks
 * when to install it.
 */
public class UpdateScheduledCommDialog extends MessageDialog {
    private final UpdateManager manager;
    private final String changelog;

    public UpdateScheduledCommDialog(Shell shell, UpdateManager manager, String changelog) {
        super(shell, "Update ready to install", null, UpdateReadyCommDialog.availableText(manager) + " It has been downloaded.", INFORMATION, 0, "Update Now", "On Next Start", "Remind Me Later");
        this.manager = manager;
        this.changelog = changelog;
    }

    @Override
    protected Control createCustomArea(Composite parent) {
        return UpdateReadyCommDialog.createChangelog(parent, this.changelog);
    }

    @Override
    protected void buttonPressed(int buttonId) {
        super.buttonPressed(buttonId);
        if (buttonId == 0) {
            this.manager.update();
        } else if (buttonId == 1) {
            this.manager.scheduleUpdate();
        } else if (buttonId == 2) {
            this.manager.remindMeLater(false);
        }
    }
}
