package t3.utils.gui.preferences.updates;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

import t3.utils.AppCore;
import t3.utils.online.updates.UpdateManager;
import t3.utils.online.updates.UpdateTrigger;
import t3.utils.swt.LayoutDataBuilder;

/**
 * Offers a commercial user a new version to download, with its changelog. The user may put it off
 * as often as they like, or skip the version.
 */
public class UpdateReadyCommDialog extends MessageDialog {
    private final UpdateManager manager;
    private final String changelog;

    /**
     * The context is the main window's shell; the dialog needs nothing more from the window.
     */
    public UpdateReadyCommDialog(Shell shell, UpdateManager manager, String changelog, Shell context) {
        super(shell, "Update available", null, availableText(manager), INFORMATION, 0, "Download Now", "Remind Me Later", "Skip This Version");
        this.manager = manager;
        this.changelog = changelog;
    }

    @Override
    protected Control createCustomArea(Composite parent) {
        return createChangelog(parent, this.changelog);
    }

    @Override
    protected void buttonPressed(int buttonId) {
        super.buttonPressed(buttonId);
        if (buttonId == 0) {
            this.manager.downloadUpdates(new String[0], false, UpdateTrigger.MANUAL);
        } else if (buttonId == 1) {
            this.manager.remindMeLater(false);
        } else if (buttonId == 2) {
            this.manager.skipThisVersion();
        }
    }

    static String availableText(UpdateManager manager) {
        return "Version " + manager.getAvailableVersion() + " is available (you have " + AppCore.loadManifest().getVersion() + ").";
    }

    static Control createChangelog(Composite parent, String changelog) {
        Text text = new Text(parent, SWT.BORDER | SWT.MULTI | SWT.READ_ONLY | SWT.WRAP | SWT.V_SCROLL);
        text.setText(changelog);
        text.setLayoutData(LayoutDataBuilder.fillDefaults().grab(true, true).sizeHint(480, 200).create());
        return text;
    }
}
