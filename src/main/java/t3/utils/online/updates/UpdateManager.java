/*
 * Runs the update workflow: it fetches a possible update entry from the configured updates URL,
 * applies the license rules from LicenseChecker and the persisted user choices (skip a version,
 * remind later, update on next startup), then either starts a download or tells observers which
 * UpdateEvent happened. The choices live in the "Updates" property store; checkForUpdates reads
 * them, and the save helpers write them on behalf of public methods such as remindMeLater and
 * skipThisVersion. updateDescriptorEntry holds the last fetched entry and is shared with
 * downloadUpdates, skipThisVersion and getAvailableVersion. The first two read it without a null
 * check, so a check that found an entry must run before them.
 */
package t3.utils.online.updates;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.Arrays;
import java.util.Observable;
import java.util.Scanner;
import java.util.function.Consumer;

import org.pmw.tinylog.Logger;

import t3.common.lic.ExpiringLicense;
import t3.utils.AppComponent;
import t3.utils.AppCore;
import t3.utils.install4j.Callback;
import t3.utils.install4j.Install4jHelper;
import t3.utils.install4j.UpdateDescriptorEntry;
import t3.utils.install4j.UserCanceledException;
import t3.utils.settings.PropertyStore;
import t3.utils.settings.PropertyStoreRegistry;
import t3.utils.settings.WindowStateRegistry;

public class UpdateManager extends Observable implements AppComponent
{
    /**
     * Shared instance, built when the class loads; its constructor reads the install4j compiler
     * variables at that point.
     */
    private static final UpdateManager INSTANCE = new UpdateManager();

    /**
     * Child store named "Updates" that holds the persisted choices; the check methods and save
     * helpers test it for null before use.
     */
    private PropertyStore propertyStore = PropertyStoreRegistry.getInstance().getChild("Updates");

    private String updatesUrl;
    private String changelogUrl;

    /**
     * Last entry returned by getUpdateDescriptorEntry, null when none was found.
     */
    private UpdateDescriptorEntry updateDescriptorEntry;

    /**
     * Stays null if initialize fails; the check methods return on null URLs before they reach it.
     */
    private LicenseChecker licenseChecker;

    public UpdateManager()
    {
        initialize();
        updateDescriptorEntry = null;
    }

    public static UpdateManager getInstance()
    {
        return INSTANCE;
    }

    /**
     * Reads the updates and changelog URLs from install4j compiler variables. On IOException the
     * error is logged, and the URLs and licenseChecker stay null, which the null-URL guards in the
     * check methods catch.
     */
    private void initialize()
    {
        try
        {
            updatesUrl = Install4jHelper.getCompilerVariable("sys.updatesUrl");
            changelogUrl = Install4jHelper.getCompilerVariable("changelog_url");

            licenseChecker = new LicenseChecker(updatesUrl);
        }
        catch (IOException e)
        {
            Logger.error(e.getMessage());
        }
    }

    /**
     * Automatic check: returns quietly when setup failed, when the license rules forbid updates,
     * when no usable entry exists, or when the found version was skipped. Otherwise it downloads
     * and installs a pending update-on-startup. If none is pending and any reminder delay has
     * passed, it either tells observers the update is ready or scheduled, or starts the download
     * itself.
     */
    public void checkForUpdates()
    {
        if(propertyStore == null)
        {
            Logger.error("UpdateManager: Property store wasn't initialized properly.");
            return;
        }

        if(updatesUrl == null || changelogUrl == null)
        {
            Logger.error("UpdateManager: Install4j compiler variables weren't initialized properly. Please rebuild.");
            return;
        }

        // Stops before any update entry is fetched.
        if(!licenseChecker.isUpdateAllowed())
            return;

        // Boolean.valueOf returns false for a missing (null) property, so unset flags read as
        // false.
        boolean updateOnNextStartup = Boolean.valueOf(propertyStore.getProperty("updateOnNextStartup"));
        boolean remindMeLater = Boolean.valueOf(propertyStore.getProperty("remindMeLater"));
        boolean skipThisVersion = Boolean.valueOf(propertyStore.getProperty("skipThisVersion"));
        String skippedVersion = propertyStore.getProperty("skippedVersion");

        LocalDateTime now = LocalDateTime.now();
        long remindMeOnMillis = 0;

        try
        {
            remindMeOnMillis = Long.parseLong(propertyStore.getProperty("remindMeOn"));
        }
        catch (NumberFormatException e) {} // no stored reminder date, fall back to the epoch

        // Read as UTC to match how remindMeLater stores the local time, so the value comes back as
        // the same wall-clock time that now() is compared with; e.g. a reminder set at 10:00 local
        // comes back as 10:00 three days later.
        LocalDateTime remindMeOn = LocalDateTime.ofInstant(Instant.ofEpochMilli(remindMeOnMillis), ZoneOffset.UTC);

        updateDescriptorEntry = getUpdateDescriptorEntry();

        if(updateDescriptorEntry == null)
            return;

        // A stored skip only covers that exact version; when a different version appears, the skip
        // flag is cleared and the check goes on.
        if(skipThisVersion)
        {
            if (updateDescriptorEntry.getNewVersion().equals(skippedVersion))
                return;
            else
                saveSkipThisVersion(false);
        }

        // Update-on-startup wins over reminders: the download runs blocking in quiet mode, and the
        // STARTUP callback installs it once install4j has scheduled it.
        if(updateOnNextStartup)
        {
            downloadUpdates(new String[]{"-q"}, true, UpdateTrigger.STARTUP);
        }
        else if(!remindMeLater || !now.isBefore(remindMeOn))
        {
            // Reached when no reminder is pending or its date has passed; with the default epoch
            // date, now is never before it. When isDisableBackgroundUpdates is false, observers
            // are told; when it is true, the download starts without a prompt and the AUTO
            // callback reports it afterwards.
            if (!WindowStateRegistry.getInstance().isDisableBackgroundUpdates())
            {
                // An entry that is already downloaded is reported as scheduled rather than ready.
                if (updateDescriptorEntry.isDownloaded())
                {
                    // Observable only delivers notifyObservers after setChanged, so every
                    // notification in this class is preceded by it.
                    setChanged();
                    notifyObservers(getUpdateScheduledEvent());
                }
                else
                {
                    setChanged();
                    notifyObservers(getUpdateReadyEvent());
                }
            }
            else
            {
                downloadUpdates(new String[]{"-q"}, false, UpdateTrigger.AUTO);
            }
        }
    }

    /**
     * User-started check: unlike checkForUpdates, it ignores the stored skip and reminder choices.
     * Once the setup guards pass, it always ends with an observer event: LICENSE_EXPIRED,
     * ALREADY_UP_TO_DATE, or a ready or scheduled event.
     */
    public void performManualUpdateCheck()
    {
        if(propertyStore == null)
        {
            Logger.error("UpdateManager: Property store wasn't initialized properly.");
            return;
        }

        if(updatesUrl == null || changelogUrl == null)
        {
            Logger.error("UpdateManager: Install4j compiler variables weren't initialized properly. Please rebuild.");
            return;
        }

        new LicenseChecker(updatesUrl).isUpdateAllowed();

        // Only expiring licenses are tested against the server timestamp; a false result,
        // including one from a failed timestamp request, is reported as LICENSE_EXPIRED.
        if(AppCore.getEffectiveLicense() instanceof ExpiringLicense)
        {
            ExpiringLicense license = (ExpiringLicense)AppCore.getEffectiveLicense();

            if(!licenseChecker.isUpdateAfterLicense(license))
            {
                setChanged();
                notifyObservers(UpdateEvent.LICENSE_EXPIRED);
                return;
            }
        }

        updateDescriptorEntry = getUpdateDescriptorEntry();

        // Null covers no update, an unsupported archive entry and a failed request alike, and all
        // of them are reported as up to date.
        if(updateDescriptorEntry == null)
        {
            setChanged();
            notifyObservers(UpdateEvent.ALREADY_UP_TO_DATE);
            return;
        }

        if(updateDescriptorEntry.isDownloaded())
        {
            setChanged();
            notifyObservers(getUpdateScheduledEvent());
        }
        else
        {
            setChanged();
            notifyObservers(getUpdateReadyEvent());
        }
    }

    /**
     * Asks install4j for a possible update at the updates URL. Returns null when there is none,
     * when the entry is an archive that is not a single bundle, or when the request fails or is
     * cancelled; errors are logged, not thrown.
     */
    private UpdateDescriptorEntry getUpdateDescriptorEntry()
    {
        UpdateDescriptorEntry possibleUpdateEntry = null;

        try
        {
            possibleUpdateEntry = Install4jHelper.getPossibleUpdateEntry(updatesUrl);

            if(possibleUpdateEntry == null)
                return null;

            if(possibleUpdateEntry.isArchive() && !possibleUpdateEntry.isSingleBundle())
                return null;

        }
        catch (IOException e)
        {
            Logger.error(e.getMessage());
            return null;
        }
        catch (UserCanceledException e)
        {
            Logger.debug("UpdateManager: Update checked cancelled by the user, shouldn't happen.");
            return null;
        }

        return possibleUpdateEntry;
    }

    /**
     * Reads the changelog URL line by line and ends each line with a newline. On a bad URL or a
     * read error it returns whatever was read so far, which may be empty; try-with-resources
     * closes the scanner and its stream.
     */
    public String downloadChangelog()
    {
        StringBuilder builder = new StringBuilder();

        try
        {
            URL url = new URL(changelogUrl);
            try (Scanner scanner = new Scanner(url.openStream()))
            {
                while(scanner.hasNextLine())
                {
                    builder.append(scanner.nextLine()).append("\n");
                }
            }
        }
        catch (MalformedURLException e)
        {
            Logger.debug("Bad changelog url");
        }
        catch (IOException e)
        {
            Logger.error(e.getMessage());
        }

        return builder.toString();
    }

    /**
     * Picks a callback by trigger, then launches the install4j downloader with the given arguments
     * and blocking mode. When the entry is already downloaded, it calls the callback at once with
     * exit code 0 instead.
     */
    public void downloadUpdates(String[] args, boolean blocking, UpdateTrigger trigger)
    {
        // No-op default for triggers that have no case below.
        Consumer<Integer> consumer = exitCode -> {};

        switch (trigger)
        {
            // Startup: once install4j reports a scheduled update, the stored flag is cleared
            // before installing, so the next checkForUpdates does not take the startup path again.
            case STARTUP:
                consumer = exitCode ->
                {
                    if(Install4jHelper.isUpdateScheduled())
                    {
                        saveUpdateOnNextStartup(false);
                        update();
                    }
                };

                break;

            // Background download: when install4j has scheduled the update, the reminder flag is
            // cleared and observers hear it is scheduled; otherwise nothing is sent.
            case AUTO:
                consumer = exitCode ->
                {
                    if(Install4jHelper.isUpdateScheduled())
                    {
                        saveRemindMeLater(false);
                        setChanged();
                        notifyObservers(getUpdateScheduledEvent());
                    }
                };

                break;

            // Manual download: exit code 0 means downloaded and any other code means failed; the
            // already-downloaded shortcut also passes 0.
            case MANUAL:
                consumer = exitCode ->
                {
                    if(exitCode == 0)
                    {
                        setChanged();
                        notifyObservers(UpdateEvent.UPDATE_DOWNLOADED);
                    }
                    else
                    {
                        setChanged();
                        notifyObservers(UpdateEvent.UPDATE_FAILED);
                    }
                };

                break;

            default:
                break;
        }

        try
        {
            if (!updateDescriptorEntry.isDownloaded())
            {
                Install4jHelper.launchApplication("743", args, blocking, new Callback(consumer, () -> {}));
            }
            else
            {
                consumer.accept(0);
            }
        }
        catch (IOException e)
        {
            Logger.error(e.getMessage());
        }
    }

    /**
     * Commercial and non-commercial licenses get separate events so that observers can open the
     * matching dialog.
     */
    private UpdateEvent getUpdateReadyEvent()
    {
        if (licenseChecker.isCommercial())
            return UpdateEvent.UPDATE_READY_COMM;
        else
            return UpdateEvent.UPDATE_READY_NON_COMM;
    }

    private UpdateEvent getUpdateScheduledEvent()
    {
        if (licenseChecker.isCommercial())
            return UpdateEvent.UPDATE_SCHEDULED_COMM;
        else
            return UpdateEvent.UPDATE_SCHEDULED_NON_COMM;
    }

    /**
     * Runs the scheduled install4j update in quiet mode with a splash text, blocking.
     */
    public void update()
    {
        Install4jHelper.executeScheduledUpdate(Arrays.asList("-q", "-splash", "Updating DataPilot..."), true, null);
    }

    /**
     * Sets the flag that makes the next checkForUpdates download and install through the STARTUP
     * path.
     */
    public void scheduleUpdate()
    {
        saveUpdateOnNextStartup(true);
    }

    /**
     * Clears the skip and reminder flags so that the next checkForUpdates prompts again; with
     * countAsReminder, the per-user reminder count also drops by one.
     */
    public void remindMeOnNextStart(boolean countAsReminder)
    {
        if(countAsReminder)
            saveDecRemindMeLaterCount();
        saveSkipThisVersion(false);
        saveRemindMeLater(false);
    }

    /**
     * Like remindMeOnNextStart, but sets the reminder three days from now, stored as the local
     * wall-clock time read as UTC.
     */
    public void remindMeLater(boolean countAsReminder)
    {
        if(countAsReminder)
            saveDecRemindMeLaterCount();
        saveSkipThisVersion(false);
        saveRemindMeLater(true);
        saveRemindMeOn(LocalDateTime.now().plusDays(3).toInstant(ZoneOffset.UTC).toEpochMilli());
    }

    /**
     * The count is stored per license user id; a missing or non-numeric value gives the default 3.
     */
    public int getRemindMeLaterCount()
    {
        try
        {
            String key = "remindMeCount" + AppCore.getLicenseUser().getId();
            return Integer.parseInt(propertyStore.getProperty(key));
        }
        catch (NumberFormatException e)
        {
            return 3; // Default
        }
    }

    /**
     * Stores the current entry's version as skipped, so updateDescriptorEntry must be non-null.
     */
    public void skipThisVersion()
    {
        saveSkipThisVersion(true);
        saveSkippedVersion(updateDescriptorEntry.getNewVersion());
    }

    /**
     * Each save helper writes one key and flushes the store at once, and does nothing without a
     * store.
     */
    private void saveUpdateOnNextStartup(boolean enabled)
    {
        if(propertyStore != null)
        {
            propertyStore.setProperty("updateOnNextStartup", enabled);
            propertyStore.write();
        }
    }

    private void saveRemindMeLater(boolean enabled)
    {
        if(propertyStore != null)
        {
            propertyStore.setProperty("remindMeLater", enabled);
            propertyStore.write();
        }
    }

    private void saveRemindMeOn(long epochMillis)
    {
        if(propertyStore != null)
        {
            propertyStore.setProperty("remindMeOn", epochMillis);
            propertyStore.write();
        }
    }

    /**
     * Decrements from the current count, so with nothing stored the first call saves 2; no lower
     * bound is applied.
     */
    private void saveDecRemindMeLaterCount()
    {
        if(propertyStore != null)
        {
            int newCount = getRemindMeLaterCount() - 1;
            String key = "remindMeCount" + AppCore.getLicenseUser().getId();
            propertyStore.setProperty(key, newCount);
            propertyStore.write();
        }
    }

    private void saveSkipThisVersion(boolean enabled)
    {
        if(propertyStore != null)
        {
            propertyStore.setProperty("skipThisVersion", enabled);
            propertyStore.write();
        }
    }

    private void saveSkippedVersion(String version)
    {
        if(propertyStore != null)
        {
            propertyStore.setProperty("skippedVersion", version);
            propertyStore.write();
        }
    }

    /**
     * Returns the version of the last fetched entry, or placeholder text when none is held.
     */
    public String getAvailableVersion()
    {
        if(updateDescriptorEntry == null)
            return "No update available";

        return updateDescriptorEntry.getNewVersion();
    }
}
