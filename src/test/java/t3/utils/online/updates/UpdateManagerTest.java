/*
 * Tests for the update manager. Each test writes a descriptor and a changelog to a temporary
 * folder and points the two system properties at their file URIs. A fresh manager is built with an
 * observer that appends every event it receives to a list, and the test then checks that ordered
 * list. The tests cover the version comparison, licence expiry against the descriptor's date,
 * startup reminders with the notify preference, and the dialog that the observer opens for an
 * expired licence.
 */
package t3.utils.online.updates;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import t3.common.lic.ExpiringLicense;
import t3.common.lic.License;
import t3.dataman.actions.AppWindow;
import t3.utils.AppCore;
import t3.utils.Edition;
import t3.utils.settings.WindowStateRegistry;

class UpdateManagerTest {
    @TempDir
    Path dir;

    /**
     * The licence, the notify preference and both properties are process-wide. Without this reset,
     * one test's changes would leak into the next.
     */
    @AfterEach
    void reset() {
        AppCore.setLicense(License.NONE);
        WindowStateRegistry.getInstance().setNotifyUpdates(true);
        System.clearProperty("sys.updatesUrl");
        System.clearProperty("changelog_url");
    }

    /**
     * A manager over a local updates.xml offering the version; its events go to the list.
     */
    private UpdateManager manager(String version, List<Object> events) throws Exception {
        Path descriptor = Files.writeString(dir.resolve("updates.xml"), "<updateDescriptor><entry newVersion=\"" + version + "\"/></updateDescriptor>");
        Path changelog = Files.writeString(dir.resolve("changelog.txt"), "Fixes.");
        // Both URIs are file URIs, so every check reads the files just written and needs no
        // network.
        System.setProperty("sys.updatesUrl", descriptor.toUri().toString());
        System.setProperty("changelog_url", changelog.toUri().toString());
        UpdateManager manager = new UpdateManager();
        // Only the event argument is kept, so each test can compare the exact sequence of events
        // sent.
        manager.addObserver((o, arg) -> events.add(arg));
        return manager;
    }

    @Test
    void manualCheckOffersOnlyANewerVersion() throws Exception {
        List<Object> events = new ArrayList<>();
        // Both managers append to the same list. The first offers 100.0.1, which the test expects
        // to be newer, and the second offers DEBUG_VERSION itself, so it is already up to date.
        manager("100.0.1", events).performManualUpdateCheck();
        manager(AppCore.DEBUG_VERSION, events).performManualUpdateCheck();
        assertEquals(List.of(UpdateEvent.UPDATE_READY_NON_COMM, UpdateEvent.ALREADY_UP_TO_DATE), events);
    }

    @Test
    void licenceThatExpiredBeforeTheDescriptorGetsNoUpdate() throws Exception {
        List<Object> events = new ArrayList<>();
        UpdateManager manager = manager("101.0.0", events);
        // The descriptor's modification time serves as its publish date. The two licences below
        // expire one day (86,400,000 ms) before it and one day after it.
        long published = Files.getLastModifiedTime(dir.resolve("updates.xml")).toMillis();
        // A licence that expired the day before publishing gets LICENSE_EXPIRED. The second
        // licence, still valid at publishing, gets the commercial UPDATE_READY_COMM rather than
        // the non-commercial event.
        AppCore.setLicense(new ExpiringLicense(Edition.PRO, false, true, new Date(published - 86_400_000L)));
        manager.performManualUpdateCheck();
        AppCore.setLicense(new ExpiringLicense(Edition.PRO, false, true, new Date(published + 86_400_000L)));
        manager.performManualUpdateCheck();
        assertEquals(List.of(UpdateEvent.LICENSE_EXPIRED, UpdateEvent.UPDATE_READY_COMM), events);
    }

    @Test
    void startupCheckHonoursRemindersAndThePreference() throws Exception {
        List<Object> events = new ArrayList<>();
        UpdateManager manager = manager("101.0.0", events);
        // Arming the startup check first lets the following checkForUpdates send the single
        // UPDATE_READY_NON_COMM that is expected.
        manager.remindMeOnNextStart(false);
        int reminders = manager.getRemindMeLaterCount();
        manager.checkForUpdates();
        // remindMeLater(true) uses up exactly one reminder, and the second check that follows adds
        // no event.
        manager.remindMeLater(true);
        assertEquals(reminders - 1, manager.getRemindMeLaterCount());
        manager.checkForUpdates();
        manager.remindMeOnNextStart(false);
        // With notifications switched off, the third check stays silent even though it was rearmed
        // just before.
        WindowStateRegistry.getInstance().setNotifyUpdates(false);
        manager.checkForUpdates();
        assertEquals(List.of(UpdateEvent.UPDATE_READY_NON_COMM), events);
    }

    @Test
    void observerShowsTheLicenceExpiredNotice() {
        Display display = Display.getDefault();
        AppWindow window = new AppWindow();
        window.create();
        String[] shown = new String[1];
        // The timer fires inside the event loop that runs while the observer's dialog is open. It
        // records the title of the shell parented to the window and closes that shell so update
        // can return.
        display.timerExec(200, () -> {
            for (Shell shell : display.getShells()) {
                if (shell.getParent() == window.getShell()) {
                    shown[0] = shell.getText();
                    shell.close();
                }
            }
        });
        new UpdateObserver(window).update(new UpdateManager(), UpdateEvent.LICENSE_EXPIRED);
        window.close();
        assertEquals("Licence expired", shown[0]);
    }
}
