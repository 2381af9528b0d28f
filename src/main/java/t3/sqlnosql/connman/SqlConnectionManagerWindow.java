/*
 * Adapts the shared connection manager window to SQL connections. The ProfileSource given at
 * construction supplies the license checker and also acts as the ConnectionManager that the base
 * window works on.
 */
package t3.sqlnosql.connman;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Shell;

import t3.utils.connman.ConnectionManager;
import t3.utils.connman.ConnectionManagerWindow;
import t3.utils.connman.ProfileSource;

public class SqlConnectionManagerWindow extends ConnectionManagerWindow {

    private final ProfileSource profileSource;

    public SqlConnectionManagerWindow(Shell parentShell, ProfileSource profileSource) {
        super(parentShell, false);
        this.profileSource = profileSource;
        // open() waits until the window closes, and the modal style blocks input to the parent
        // while it is open.
        this.setBlockOnOpen(true);
        this.setShellStyle(SWT.APPLICATION_MODAL | SWT.TITLE | SWT.CLOSE | SWT.RESIZE);
        this.setWindowTitle("SQL Connection Manager");
        this.setSettingsPrefix("SQLConnectionManagerWindow_");
        this.setLicenseChecker(profileSource.getLicenseChecker());
    }

    protected ProfileSource getProfileSource() {
        return this.profileSource;
    }

    @Override
    protected ConnectionManager getConnectionManager() {
        return this.getProfileSource();
    }
}
