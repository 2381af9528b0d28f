/*
 * Turns each UpdateEvent sent by UpdateManager into a dialog or message on the application window.
 * Each case runs through the display's syncExec, so the UI code runs on the SWT user-interface
 * thread while the notifying thread waits for it to finish. Ready and scheduled dialogs receive
 * the manager and the downloaded changelog. User answers flow back into the manager, as in the
 * UPDATE_DOWNLOADED case.
 */
package t3.utils.online.updates;

import java.util.Observable;
import java.util.Observer;

import t3.dataman.actions.AppWindow;
import t3.utils.AppComponent;
import t3.utils.gui.preferences.DialogHelper;
import t3.utils.gui.preferences.updates.LicenseExpiredDialog;
import t3.utils.gui.preferences.updates.UpdateReadyCommDialog;
import t3.utils.gui.preferences.updates.UpdateReadyNonCommDialog;
import t3.utils.gui.preferences.updates.UpdateScheduledCommDialog;
import t3.utils.gui.preferences.updates.UpdateScheduledNonCommDialog;

public class UpdateObserver implements Observer, AppComponent
{
    private AppWindow appWindow;

    public UpdateObserver(AppWindow appWindow)
    {
        this.appWindow = appWindow;
    }

    @Override
    public void update(Observable o, Object arg)
    {
        // Both casts assume this observer is registered only on an UpdateManager that passes
        // UpdateEvent values; any other types throw ClassCastException.
        UpdateManager manager = (UpdateManager)o;
        UpdateEvent event = (UpdateEvent)arg;

        switch (event)
        {
            // Commercial and non-commercial variants open separate dialogs; only the ready dialogs
            // also get the window's dialog context.
            case UPDATE_SCHEDULED_COMM:
                appWindow.getShell().getDisplay().syncExec(() -> { new UpdateScheduledCommDialog(appWindow.getShell(), manager, manager.downloadChangelog()).open(); });
                break;
            case UPDATE_SCHEDULED_NON_COMM:
                appWindow.getShell().getDisplay().syncExec(() -> { new UpdateScheduledNonCommDialog(appWindow.getShell(), manager, manager.downloadChangelog()).open(); });
                break;
            case UPDATE_READY_COMM:
                appWindow.getShell().getDisplay().syncExec(() -> { new UpdateReadyCommDialog(appWindow.getShell(), manager, manager.downloadChangelog(), appWindow.getDialogContext()).open(); });
                break;
            case UPDATE_READY_NON_COMM:
                appWindow.getShell().getDisplay().syncExec(() -> { new UpdateReadyNonCommDialog(appWindow.getShell(), manager, manager.downloadChangelog(), appWindow.getDialogContext()).open(); });
                break;
            case UPDATE_DOWNLOADED:
                // Yes installs now through manager.update; No sets update-on-next-startup, so the
                // next automatic check installs the update.
                appWindow.getShell().getDisplay().syncExec(() ->
                {
                    if(DialogHelper.openQuestion(appWindow.getShell(), "Update ready", "The update has been successfully downloaded.\nWould you like to install it now? This will cause DataPilot to restart.\n(If you select \"No\", the update will automatically be installed when you next start DataPilot.)"))
                    {
                        manager.update();
                    }
                    else
                    {
                        manager.scheduleUpdate();
                    }
                });
                break;
            case UPDATE_FAILED:
                appWindow.getShell().getDisplay().syncExec(() -> { DialogHelper.showError(appWindow.getShell(), "Download Failed", "The update download has failed. Please check your connection settings.\nYou will be asked to update again when you next start DataPilot."); });
                break;
            case ALREADY_UP_TO_DATE:
                appWindow.getShell().getDisplay().syncExec(() -> { DialogHelper.openInformation(appWindow.getShell(), "Already up to date", "DataPilot is already up to date."); });
                break;
            case LICENSE_EXPIRED:
                // Shows the manager's last fetched version, or its placeholder text when no entry
                // is held.
                appWindow.getShell().getDisplay().syncExec(() -> { new LicenseExpiredDialog(appWindow.getShell(), manager.getAvailableVersion()).open(); });
                break;
            default:
                break;
        }
    }
}
