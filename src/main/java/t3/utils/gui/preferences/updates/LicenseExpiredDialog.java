package t3.utils.gui.preferences.updates;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Shell;

/**
 * Tells the user that their licence expired before the update information was published, so no
 * update is offered. The version is the update manager's last known one, or its "No update
 * available".
 */
public class LicenseExpiredDialog extends MessageDialog {

    public LicenseExpiredDialog(Shell shell, String version) {
        // A warning whose only button, OK, is also the default; closing it changes no update
        // state.
        super(shell, "Licence expired", null, "Your licence has expired, so updates published after its expiry date can't be installed. Renew your licence to get them.\n\nUpdate: " + version, WARNING, 0, IDialogConstants.OK_LABEL);
    }
}
