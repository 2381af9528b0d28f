/*
 * Acts as a static hub for app-wide services. It reads the build manifest once at class load,
 * resolves and creates the per-user folders under the home .3T folder, loads extra system
 * properties and runs registered shutdown hooks. It also holds the active and pending licenses and
 * notifies license observers whenever they change. Feature checks are answered against the active
 * license's edition, with trial or upgrade dialogs shown when a feature is missing or would be
 * lost after a trial. The path helpers return null instead of throwing when a folder cannot be
 * created, so callers must check for null.
 */
package t3.utils;

import com.google.common.base.Preconditions;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.URL;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.program.Program;
import org.eclipse.swt.widgets.Shell;
import org.pmw.tinylog.Logger;

import t3.common.lic.LicenseModule;
import t3.common.lic.License;
import t3.common.lic.LicenseService;
import t3.common.lic.LicenseStore;
import t3.common.lic.LicenseUser;
import t3.common.lic.manifest.JarFiles;
import t3.common.lic.manifest.LicenseManifest;
import t3.common.lic.store.EditionStore;
import t3.dataman.actions.license.LicenseObservable;
import t3.dataman.actions.trial.RenewTrialDialog;
import t3.system.PathManager;
import t3.utils.gui.preferences.DialogHelper;
import t3.utils.settings.WindowStateRegistry;

public class AppCore {
    /**
     * Both licenses start as NONE until updateLicenses() or refreshLicenses() replaces them;
     * getEffectiveLicense() prefers the pending one whenever it is not NONE.
     */
    private static License activeLicense = License.NONE;
    private static License pendingLicense = License.NONE;
    private static final LicenseObservable licenseObservable = new LicenseObservable();
    public static final String DEBUG_VERSION = "100.0.0";
    /**
     * Filled once during class initialisation; at that point loadManifest() still sees this field
     * as null and reads the manifest, while later calls return the cached result.
     */
    private static final LicenseManifest manifestInfo = loadManifest();
    /**
     * Used as a concurrent set of hooks whose values are only placeholders; it is created on the
     * first addShutdownHook() call and stays null if no hook is ever added.
     */
    private static ConcurrentHashMap<Runnable, Object> shutdownHooks;

    public static LicenseManifest loadManifest() {
        if (manifestInfo != null) {
            return manifestInfo;
        }
        // The location of the code holding LicenseModule decides the path taken: a JAR gives the
        // real manifest values, and anything else, such as a classes folder, gets the debug values
        // below.
        URL url = LicenseModule.class.getProtectionDomain().getCodeSource().getLocation();
        if (JarFiles.isJarFile(url)) {
            try {
                IOException ex;
                LicenseManifest result = new LicenseManifest();
                try {
                    result.loadAttributes(JarFiles.openJar(url).getManifest().getMainAttributes());
                }
                catch (IOException | SecurityException e) {
                    // Read and security failures are wrapped in one IOException, which the outer
                    // catch turns into a SecurityException without a cause, so AppCore's class
                    // initialisation fails when a JAR's manifest cannot be read.
                    ex = new IOException("Failed to read the metadata.");
                    ex.initCause(e);
                    throw ex;
                }
                return result;
            }
            catch (IOException ioException) {
                throw new SecurityException("Could not access JAR.");
            }
        }
        Logger.warn("Skipped reading jar manifest.mf, generating debug values for testing only.");
        // Outside a JAR, the build date is the current time and the version is DEBUG_VERSION.
        LicenseManifest result = new LicenseManifest();
        result.setBuildDate(new Date());
        result.setVersion(DEBUG_VERSION);
        Logger.warn(result.toString());
        return result;
    }

    /**
     * Builds home/.3T/studio-3t and returns the result of the directory creator, or null if that
     * throws IOException.
     */
    public static Path getAppDirectory() {
        String dirName = "studio-3t";
        if (dirName == null) {
            Logger.error("No app directory configured.");
            return null;
        }
        Path path = Paths.get(PathManager.getSystemInfo().getHomeDirectory().getPath(), ".3T", dirName);
        try {
            return PathManager.getDirectoryCreator().createDirectories(path);
        }
        catch (IOException e) {
            Logger.error(e, "Unable to create app directory for .", new Object[0]);
            return null;
        }
    }

    /**
     * Only builds the path of the older per-edition folder, for example mongochef-pro for PRO,
     * with CORE falling to the default name; nothing is created, so the folder may not exist.
     */
    public static Path getLegacyAppDirectory(Edition edition) {
        String dirName;
        switch (edition) {
            case ENTERPRISE: {
                dirName = "mongochef-enterprise";
                break;
            }
            case PRO: {
                dirName = "mongochef-pro";
                break;
            }
            default: {
                dirName = "data-man-mongodb";
            }
        }
        if (dirName == null) {
            Logger.error("No legacy app directory configured for '" + edition + "'.");
            return null;
        }
        return Paths.get(PathManager.getSystemInfo().getHomeDirectory().getPath(), ".3T", dirName);
    }

    /**
     * A null app directory passes through as a null result.
     */
    public static Path resolveAppFile(String fileName) {
        Path appDir = AppCore.getAppDirectory();
        if (appDir == null) {
            return null;
        }
        return Paths.get(appDir.toString(), fileName);
    }

    /**
     * Works like resolveAppFile(), but under a roaming subfolder of the app directory that is
     * created on each call; the result is null if either folder fails.
     */
    public static Path resolveRoamingFile(String name) {
        Path appDir = AppCore.getAppDirectory();
        if (appDir == null) {
            return null;
        }
        Path roamingDir = Paths.get(appDir.toString(), "roaming");
        try {
            PathManager.getDirectoryCreator().createDirectories(roamingDir);
        }
        catch (IOException ioe) {
            Logger.error(ioe, "Failed to create a dir: {0}", new Object[]{roamingDir});
            return null;
        }
        return Paths.get(roamingDir.toString(), name);
    }

    /**
     * Returns the shared .3T folder above the app directory, built from the absolute home path,
     * whereas getAppDirectory() uses the home path as given.
     */
    public static Path getHomeAppDirectory() {
        Path homeDir = Paths.get(PathManager.getSystemInfo().getHomeDirectory().getAbsolutePath(), ".3T");
        try {
            return PathManager.getDirectoryCreator().createDirectories(homeDir);
        }
        catch (IOException ioe) {
            Logger.error(ioe, "Failed to create a dir: {0}", new Object[]{homeDir});
            return null;
        }
    }

    public static Path resolveHomeFile(String fileName) {
        Path homeDir = AppCore.getHomeAppDirectory();
        if (homeDir == null) {
            return null;
        }
        return Paths.get(homeDir.toString(), fileName);
    }

    /**
     * Returns home/.3T/roaming, which is separate from the roaming folder inside the app directory
     * used by resolveRoamingFile().
     */
    public static Path getHomeRoamingDirectory() {
        Path roamingDir = Paths.get(PathManager.getSystemInfo().getHomeDirectory().getAbsolutePath(), ".3T", "roaming");
        try {
            return PathManager.getDirectoryCreator().createDirectories(roamingDir);
        }
        catch (IOException ioe) {
            Logger.error(ioe, "Failed to create a dir: {0}", new Object[]{roamingDir});
            return null;
        }
    }

    public static Path resolveHomeRoamingFile(String fileName) {
        Path roamingDir = AppCore.getHomeRoamingDirectory();
        if (roamingDir == null) {
            return null;
        }
        return Paths.get(roamingDir.toString(), fileName);
    }

    public static String getName() {
        return "Studio 3T";
    }

    /**
     * Loads extra.properties first from the .3T folder and then from the app folder into the
     * system properties. Because System.setProperty() overwrites, a key present in both files ends
     * up with the app folder's value, and a read error skips only that one file.
     */
    public static void applyExtraProperties() {
        // A directory that cannot be created gives null and is skipped.
        for (Path dir : new Path[]{AppCore.getHomeAppDirectory(), AppCore.getAppDirectory()}) {
            if (dir == null) continue;
            File file = new File(dir.toFile(), "extra.properties");
            if (!file.exists()) continue;
            try (FileInputStream fileInputStream = new FileInputStream(file);){
                Properties properties = new Properties();
                properties.load(fileInputStream);
                properties.forEach((key, value) -> {
                    System.setProperty((String)key, (String)value);
                    Logger.info("Applying extra property '" + key + "' from file '" + file + "' with value '" + value + "'.");
                });
            }
            catch (IOException e) {
                Logger.error(e, "Unable to read extra properties from '" + file + "'.", new Object[0]);
            }
        }
    }

    /**
     * The hooks are copied and the map is cleared before any of them runs, so a second call does
     * not repeat them and hooks added during the run wait for a later call. A hook that throws is
     * logged and the rest still run, in the map's order rather than the order they were added.
     */
    public static void runShutdownHooks() {
        if (shutdownHooks == null) {
            return;
        }
        List<Runnable> hooks = new ArrayList<>(shutdownHooks.keySet());
        shutdownHooks.clear();
        for (Runnable hook : hooks) {
            try {
                hook.run();
            }
            catch (Throwable th) {
                Logger.error(th, "Unexpected shutdown hook failure.", new Object[0]);
            }
        }
    }

    /**
     * Adding the same Runnable twice keeps a single entry, so it runs only once; null is rejected
     * with a NullPointerException.
     */
    public static void addShutdownHook(Runnable hook) {
        Preconditions.checkNotNull(hook);
        if (shutdownHooks == null) {
            shutdownHooks = new ConcurrentHashMap<>();
        }
        shutdownHooks.put(hook, new Object());
    }

    public static void setLicense(License license) {
        AppCore.updateLicenses(license, license);
    }

    /**
     * Both fields are set before observers are notified, so observers always see the new pair; a
     * null for either argument throws before anything changes.
     */
    public static void updateLicenses(License aLicense, License pLicense) {
        Preconditions.checkNotNull(aLicense);
        Preconditions.checkNotNull(pLicense);
        activeLicense = aLicense;
        pendingLicense = pLicense;
        licenseObservable.notifyObservers();
    }

    public static License getActiveLicense() {
        return activeLicense;
    }

    /**
     * The pending license wins unless it is NONE; for example, an active trial with a pending PRO
     * license gives PRO.
     */
    public static License getEffectiveLicense() {
        License pendingLicense = AppCore.getPendingLicense();
        if (!pendingLicense.isNone()) {
            return pendingLicense;
        }
        return AppCore.getActiveLicense();
    }

    public static License getPendingLicense() {
        return pendingLicense;
    }

    public static LicenseObservable getLicenseObservable() {
        return licenseObservable;
    }

    /**
     * True only for a running trial whose pending license is a real, non-trial license below
     * Enterprise; a pending PRO license gives true, while a pending ENTERPRISE license gives
     * false.
     */
    public static boolean isUpgradeAvailable() {
        License activeLicense = AppCore.getActiveLicense();
        License pendingLicense = AppCore.getPendingLicense();
        return activeLicense.isTrial() && !pendingLicense.isNone() && !pendingLicense.isTrial() && pendingLicense.getEdition() != Edition.ENTERPRISE;
    }

    /**
     * Throws the caller's exception, built from the unavailable message, when the active edition
     * lacks the feature. When the feature is present but the pending license would not have it,
     * the upgrade dialog is shown and the method still returns normally.
     */
    public static void enforceFeature(Shell shell, Feature featureRequired, Function<String, Exception> exceptionProvider) throws Exception {
        FeatureCheck check = AppCore.getFeatureStatus(featureRequired);
        if (!check.allowed) {
            throw exceptionProvider.apply(check.unavailableMessage);
        }
        if (check.upgradeAvailable) {
            AppCore.showUpgradeDialog(shell, featureRequired, check.upgradeFeature, check.upgradeMessage);
        }
    }

    public static void showUpgradeDialog(Shell shell, Feature featureRequired, String upgradeFeature, String upgradeMessage) {
        // Ampersands are doubled because SWT reads a single & as a mnemonic marker; a result of 0
        // opens the product comparison page.
        if (DialogHelper.showDialog(shell, upgradeFeature, upgradeMessage.replace("&", "&&"), 2, featureRequired.getFeature(), "Find out more...", "Continue", false, -1) == 0) {
            Program.launch(ProductLink.COMPARE_PRODUCTS.getUrl());
        }
    }

    public static boolean hasFeature(Feature feature) {
        return AppCore.getFeatureStatus(feature).allowed;
    }

    public static boolean promptForFeature(Shell shell, Feature required) {
        return AppCore.checkFeatureAccess(shell, required, false);
    }

    /**
     * With isPure set, no dialog is shown and a missing feature simply gives false. Otherwise the
     * trial dialog is offered, and only a finished trial renewal leads to a fresh check against
     * the refreshed licenses; every other outcome gives false. An allowed feature returns true,
     * after the upgrade notice when one applies.
     */
    public static boolean checkFeatureAccess(Shell shell, Feature feature, boolean isPure) {
        FeatureCheck check = AppCore.getFeatureStatus(feature);
        if (!check.allowed) {
            if (isPure) {
                return false;
            }
            TrialDialogResult result = AppCore.showTrialDialog(shell, check.feature, check.unavailableMessage.replace("&", "&&"), feature);
            return result == TrialDialogResult.RENEW_TRIAL_FINISHED ? (feature != null ? AppCore.getFeatureStatus(feature).allowed : true) : false;
        }
        if (check.upgradeAvailable) {
            AppCore.showUpgradeDialog(shell, feature, check.upgradeFeature, check.upgradeMessage);
        }
        return true;
    }

    /**
     * The result stays DIALOG_CLOSED unless a choice changes it. When a trial can still be
     * started, the added text depends on the active license: unlicensed users are offered a full
     * trial, CORE users Pro and Enterprise, PRO users Enterprise, and other editions get no extra
     * text. When no trial is available, a two-button dialog offers only the product page.
     */
    public static TrialDialogResult showTrialDialog(Shell shell, String feature, String message, Feature highlightFeature) {
        TrialDialogResult result = TrialDialogResult.DIALOG_CLOSED;
        if (new LicenseStore().isTrialAvailable()) {
            String text = "";
            License activeLicense = AppCore.getActiveLicense();
            if (!activeLicense.isLicensed()) {
                text = "You can try our commercial license for 14 days to get instant access to this feature by clicking on \"Renew Trial\".";
            } else {
                Edition edition = activeLicense.getEdition();
                if (Edition.CORE == edition) {
                    text = "You may try our Pro and Enterprise features for 14 days by clicking on \"Renew Trial\".";
                } else if (Edition.PRO == edition) {
                    text = "You may try our Enterprise features for 14 days by clicking on \"Renew Trial\".";
                }
            }
            int response = DialogHelper.showDialog(shell, feature, message + "\n\n" + text, 2, "Renew Trial...", "Find out more...", "Close", false);
            if (response == 0) {
                // Licenses are reloaded only when the renewal dialog reports success, so the
                // caller's recheck sees the new trial.
                if (new RenewTrialDialog(highlightFeature).open()) {
                    AppCore.refreshLicenses();
                    result = TrialDialogResult.RENEW_TRIAL_FINISHED;
                } else {
                    result = TrialDialogResult.RENEW_TRIAL_CANCELED;
                }
            }
            if (response == 1) {
                Program.launch(ProductLink.PRODUCTS.getUrl());
                result = TrialDialogResult.PRODUCT_PAGE_OPENED;
            }
        } else if (DialogHelper.showDialog(shell, feature, message, 1, "Find out more...", "Close", false) == 0) {
            Program.launch(ProductLink.PRODUCTS.getUrl());
            result = TrialDialogResult.PRODUCT_PAGE_OPENED;
        }
        return result;
    }

    /**
     * Adds one new Image per size, seven in all, from the mac or windows icon folder; these are
     * new SWT resources that the list's owner has to dispose.
     */
    public static void addIcons(List<Image> list) {
        String path = "windows";
        if (OsUtils.isMac()) {
            path = "mac";
        }
        for (String iconSize : new String[]{"16.png", "24.png", "32.png", "40.png", "48.png", "128.png", "256.png"}) {
            String fileName = String.format("/t3/dataman/icons/%s/%s", path, iconSize);
            ImageDescriptor descriptor = ImageDescriptor.createFromFile(AppCore.class, fileName);
            list.add(descriptor.createImage());
        }
    }

    /**
     * The feature counts as allowed only when the active license's edition includes it. The
     * upgrade flag is set only for an allowed feature when isUpgradeAvailable() holds and the
     * pending edition lacks the feature, for example a trial whose edition has
     * KERBEROS_AND_LDAP_AUTH with a pending PRO license. All message texts are built on every
     * call, with the enabling editions joined by "and" and by "or".
     */
    public static FeatureCheck getFeatureStatus(Feature feature) {
        boolean allowed;
        String requirements = feature.getEnablingEditionsAsString("and");
        String lowerEditions = feature.getEnablingEditionsAsString("or");
        String unavailableMessage = feature.getFeature() + " is only available in " + requirements + ".\n\nIf you wish to continue using this feature, click below on \"Find out more\" to" + " go to our licensing portal and select " + lowerEditions + " for your upgrade.";
        String featureMessage = feature.getFeature();
        String upgradeMessage = feature.getFeature() + " is part of " + requirements + ".\n\nIf you wish to continue to use this feature after your free trial has ended," + " please select " + lowerEditions + " when you buy your licence.\n\nFor full details of Studio 3T editions and licensing" + " options, click below on \"Find out more\".";
        String upgradeMessageFeature = feature.getFeature();
        allowed = false;
        boolean upgradeAvailable = false;
        if (AppCore.getActiveLicense().getEdition().hasFeature(feature)) {
            allowed = true;
            if (AppCore.isUpgradeAvailable() && !AppCore.getPendingLicense().getEdition().hasFeature(feature)) {
                upgradeAvailable = true;
            }
        }
        return new FeatureCheck(allowed, upgradeAvailable, featureMessage, unavailableMessage, upgradeMessageFeature, upgradeMessage);
    }

    /**
     * Comes from the manifest read at class load, so in a run outside a JAR it is the time AppCore
     * was loaded.
     */
    public static Date getBuildDate() {
        return manifestInfo.getBuildDate();
    }

    public static LicenseUser getLicenseUser() {
        return LicenseService.getInstance().getUser();
    }

    /**
     * When the primary license is not active, nothing changes and false is returned. An inactive
     * secondary license is swapped for the fallback only if the fallback is active; otherwise the
     * inactive secondary still becomes the pending license.
     */
    public static boolean refreshLicenses() {
        LicenseStore store = new LicenseStore();
        License aLicense = store.getPrimaryLicense();
        if (!aLicense.getStatus().isActive()) {
            return false;
        }
        License pLicense = store.getSecondaryLicense();
        if (!pLicense.getStatus().isActive()) {
            License fallbackLicense = store.getFallbackLicense();
            if (fallbackLicense.getStatus().isActive()) {
                pLicense = fallbackLicense;
            }
        }
        AppCore.updateLicenses(aLicense, pLicense);
        return true;
    }

    /**
     * Reads the stored epoch seconds under a key built from the license user id in the Enterprise
     * edition store; any failure, such as a missing or unparsable value, gives the current time.
     */
    public static Instant getInstallationDate() {
        try {
            return Instant.ofEpochSecond(Long.parseLong(new EditionStore(Edition.ENTERPRISE).get("installation-date-" + AppCore.getLicenseUser().getId())));
        }
        catch (Exception epcohSec) {
            return Instant.now();
        }
    }

    /**
     * Writes back getInstallationDate() in whole seconds, so the first call stores the current
     * time and later calls rewrite the same stored value.
     */
    public static void saveInstallationDate() {
        try {
            new EditionStore(Edition.ENTERPRISE).put("installation-date-" + AppCore.getLicenseUser().getId(), Long.toString(AppCore.getInstallationDate().toEpochMilli() / 1000L));
        }
        catch (IOException ioe) {
            Logger.error(ioe, "Could not set installation date.", new Object[0]);
        }
    }

    /**
     * Turns window state saving back on and saves the registry.
     */
    public static void resetPreferences() {
        WindowStateRegistry.getInstance().setEnabled(true);
        WindowStateRegistry.getInstance().save();
    }
}
