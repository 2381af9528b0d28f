/*
 * Checks the licence and start-up services of AppCore: which features each licence allows, when an
 * upgrade is offered, how extra.properties files become system properties, how shutdown hooks run
 * and how the installation date is kept. Licence state in AppCore is global, so it is reset to
 * License.NONE after every test.
 */
package t3.utils;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Observer;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import t3.common.lic.License;

class AppCoreTest {

    @AfterEach
    void noLicense() {
        AppCore.setLicense(License.NONE);
    }

    @Test
    void withoutLicenseOnlyCoreFeaturesAreAllowed() throws Exception {
        // Without any licence, refreshLicenses returns false.
        assertFalse(AppCore.refreshLicenses());
        // SQL Query is refused while mongo shell code generation stays allowed.
        assertFalse(AppCore.checkFeatureAccess(null, Feature.SQL_QUERY, true));
        assertTrue(AppCore.checkFeatureAccess(null, Feature.QUERY_CODE_GENERATION_MONGOSHELL, true));
        // Only the first line of the unavailable message is compared.
        assertEquals("SQL Query is only available in Pro and Enterprise.", AppCore.getFeatureStatus(Feature.SQL_QUERY).unavailableMessage.split("\n")[0]);
        // enforceFeature builds the exception through the supplied factory with the refusal
        // message.
        Exception refused = assertThrows(IllegalStateException.class, () -> AppCore.enforceFeature(null, Feature.SCHEMA_EXPLORER, IllegalStateException::new));
        assertTrue(refused.getMessage().startsWith("Schema Explorer is only available"));
    }

    @Test
    void storedLicenseNeedsTheLicenseServer() throws Exception {
        Path file = AppCore.resolveAppFile("license-primary.lic");
        // A licence file holding only an edition line is not accepted on refresh: the active
        // licence stays NONE.
        Files.write(file, "edition=ENTERPRISE".getBytes());
        try {
            assertFalse(AppCore.refreshLicenses());
            assertSame(License.NONE, AppCore.getActiveLicense());
            assertFalse(AppCore.hasFeature(Feature.SQL_QUERY));
        }
        finally {
            // Deleted in finally so the file cannot affect later tests.
            Files.delete(file);
        }
    }

    @Test
    void proLicenseAllowsProFeaturesAndNotifiesObservers() {
        List<Object> notified = new ArrayList<>();
        @SuppressWarnings("deprecation")
        Observer observer = (o, arg) -> notified.add(o);
        AppCore.getLicenseObservable().addObserver(observer);
        AppCore.setLicense(new License(Edition.PRO, false, true));
        // Removed right away so later licence changes cannot add entries; one setLicense call
        // notified once.
        AppCore.getLicenseObservable().deleteObserver(observer);
        assertEquals(1, notified.size());
        assertTrue(AppCore.checkFeatureAccess(null, Feature.SQL_QUERY, true));
        assertFalse(AppCore.hasFeature(Feature.KERBEROS_AND_LDAP_AUTH));
    }

    @Test
    void upgradeIsOfferedDuringTrialForFeaturesThePendingLicenseLacks() {
        // The second licence is PRO while the first grants Enterprise features, so Kerberos is
        // allowed but offered as an upgrade, while SQL Query, in both, is not.
        AppCore.updateLicenses(new License(Edition.ENTERPRISE, true, true), new License(Edition.PRO, false, true));
        assertTrue(AppCore.isUpgradeAvailable());
        FeatureCheck kerberos = AppCore.getFeatureStatus(Feature.KERBEROS_AND_LDAP_AUTH);
        assertTrue(kerberos.allowed && kerberos.upgradeAvailable);
        FeatureCheck sql = AppCore.getFeatureStatus(Feature.SQL_QUERY);
        assertTrue(sql.allowed && !sql.upgradeAvailable);

        // No upgrade when the second licence is also Enterprise, when the first licence's second
        // flag is false, or when the second is NONE.
        AppCore.updateLicenses(new License(Edition.ENTERPRISE, true, true), new License(Edition.ENTERPRISE, false, true));
        assertFalse(AppCore.isUpgradeAvailable());
        AppCore.updateLicenses(new License(Edition.ENTERPRISE, false, true), new License(Edition.PRO, false, true));
        assertFalse(AppCore.isUpgradeAvailable());
        AppCore.updateLicenses(new License(Edition.ENTERPRISE, true, true), License.NONE);
        assertFalse(AppCore.isUpgradeAvailable());
    }

    @Test
    void appDirectoryExtraPropertiesWinOverHomeOnes() throws Exception {
        Files.write(AppCore.resolveHomeFile("extra.properties"), "t3.test.a=home\nt3.test.b=home\n".getBytes());
        // The app-directory file sets only a, so b must come from the home file, and a shows the
        // app value wins.
        Files.write(AppCore.resolveAppFile("extra.properties"), "t3.test.a=app\n".getBytes());
        AppCore.applyExtraProperties();
        assertEquals("app", System.getProperty("t3.test.a"));
        assertEquals("home", System.getProperty("t3.test.b"));
    }

    @Test
    void shutdownHooksRunOnceEvenWhenOneFails() {
        List<String> ran = new ArrayList<>();
        AppCore.addShutdownHook(() -> {
            ran.add("failing");
            throw new IllegalStateException("hook failure");
        });
        AppCore.addShutdownHook(() -> ran.add("ok"));
        // The second run adds nothing: two entries in all, and the failing hook did not stop the
        // ok one.
        AppCore.runShutdownHooks();
        AppCore.runShutdownHooks();
        assertEquals(2, ran.size());
        assertTrue(ran.contains("ok"));
    }

    @Test
    void installationDateIsKeptOnceSaved() throws Exception {
        AppCore.saveInstallationDate();
        Instant saved = AppCore.getInstallationDate();
        // Sleeps over a second so a second save storing the current time would give a different
        // Instant.
        Thread.sleep(1100);
        AppCore.saveInstallationDate();
        assertEquals(saved, AppCore.getInstallationDate());
        // Shows the stored value is the first save, at least a second old.
        assertTrue(saved.isBefore(Instant.now().minusSeconds(1)));
    }

    @Test
    void environmentElementRefusesNullArguments() {
        // The constructor refuses null as the first argument and as the fourth argument of the
        // four-argument form.
        assertThrows(NullPointerException.class, () -> new EnvironmentElement(null, "function", "f()"));
        assertThrows(NullPointerException.class, () -> new EnvironmentElement("f", "function", "f()", null));
    }
}
