package t3.common.lic;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.pmw.tinylog.Logger;

import t3.common.lic.server.LicenseServerClient;
import t3.utils.AppCore;

/**
 * The licences kept in the app directory, as the licence server issued them. A stored licence
 * counts only once the licence server confirms it; with none stored, each slot gives NONE.
 */
public class LicenseStore {
    private static final String PRIMARY = "primary";

    /**
     * A trial is offered unless the primary licence already is one; NONE is not a trial, so with
     * nothing stored it is offered.
     */
    public boolean isTrialAvailable() {
        return !getPrimaryLicense().isTrial();
    }

    public License getPrimaryLicense() {
        return read(PRIMARY);
    }

    public License getSecondaryLicense() {
        return read("secondary");
    }

    public License getFallbackLicense() {
        return read("fallback");
    }

    /**
     * Keeps a licence text the licence server issued as the primary licence.
     */
    public void setPrimaryLicense(String licenseText) throws IOException {
        // Overwrites any primary licence kept before.
        Path file = resolve(PRIMARY);
        if (file == null) {
            throw new IOException("No app directory to keep the licence in.");
        }
        Files.write(file, licenseText.getBytes(StandardCharsets.UTF_8));
    }

    private static Path resolve(String slot) {
        return AppCore.resolveAppFile("license-" + slot + ".lic");
    }

    /**
     * Each call reads the file anew and has it verified; nothing is cached, so a removed or
     * replaced file takes effect on the next call.
     */
    private static License read(String slot) {
        Path file = resolve(slot);
        // No app directory and no file both mean NONE, not an error.
        if (file == null || !Files.exists(file)) {
            return License.NONE;
        }
        try {
            return new LicenseServerClient().verify(new String(Files.readAllBytes(file), StandardCharsets.UTF_8));
        }
        catch (IOException e) {
            // Covers both an unreadable file and a text that verify rejects; the slot then counts
            // as NONE.
            Logger.warn("The " + slot + " licence was not accepted: " + e.getMessage());
            return License.NONE;
        }
    }
}
