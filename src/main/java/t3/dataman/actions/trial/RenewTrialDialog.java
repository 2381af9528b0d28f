package t3.dataman.actions.trial;

import java.io.IOException;

import org.eclipse.swt.widgets.Display;
import org.pmw.tinylog.Logger;

import t3.common.lic.LicenseStore;
import t3.common.lic.server.LicenseServerClient;
import t3.utils.AppCore;
import t3.utils.Feature;
import t3.utils.gui.preferences.DialogHelper;

/**
 * Asks the licence server for a new trial and keeps the licence it issues.
 */
public class RenewTrialDialog {
    private final Feature feature;

    public RenewTrialDialog(Feature feature) {
        this.feature = feature;
    }

    /**
     * True once the licence server has issued a trial licence and it is stored.
     */
    public boolean open() {
        try {
            // The licence is stored only after the server has returned it. An IOException from
            // either step logs, shows the message and returns false.
            String licenseText = new LicenseServerClient().renewTrial(AppCore.getLicenseUser().getId(), this.feature);
            new LicenseStore().setPrimaryLicense(licenseText);
            return true;
        }
        catch (IOException e) {
            Logger.warn("Trial renewal failed: " + e.getMessage());
            // Must run on the UI thread: Display.getCurrent() is null on any other thread.
            DialogHelper.showError(Display.getCurrent().getActiveShell(), "Renew Trial", e.getMessage());
            return false;
        }
    }
}
