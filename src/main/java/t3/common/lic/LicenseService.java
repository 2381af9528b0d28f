/*
 * Supplies one licence user for the whole process, whose id lasts across runs in the app file
 * "user-id". getInstance returns the single instance made at class load. getUser builds the
 * LicenseUser on its first call and returns that same object afterwards, so the id is read or
 * created once per run.
 */
package t3.common.lic;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;

import org.pmw.tinylog.Logger;

import t3.utils.AppCore;

/**
 * Gives the licence user. Its id is made once and kept in the app directory.
 */
public class LicenseService {
    private static final LicenseService INSTANCE = new LicenseService();
    private LicenseUser user;

    public static LicenseService getInstance() {
        return INSTANCE;
    }

    /**
     * Synchronized, so two first callers can't each create and store a different id.
     */
    public synchronized LicenseUser getUser() {
        if (this.user == null) {
            this.user = new LicenseUser(loadUserId());
        }
        return this.user;
    }

    /**
     * A stored id is trimmed and returned. A missing or blank file gets a new random UUID written
     * to it. With no app directory the UUID isn't stored, and a read or write error is logged with
     * a fresh UUID returned, so in both cases the next run sees another id.
     */
    private static String loadUserId() {
        Path file = AppCore.resolveAppFile("user-id");
        try {
            if (file != null && Files.exists(file)) {
                String id = new String(Files.readAllBytes(file), StandardCharsets.UTF_8).trim();
                if (!id.isEmpty()) {
                    return id;
                }
            }
            String id = UUID.randomUUID().toString();
            if (file != null) {
                Files.write(file, id.getBytes(StandardCharsets.UTF_8));
            }
            return id;
        }
        catch (IOException e) {
            Logger.error(e, "Could not keep the licence user id.");
            return UUID.randomUUID().toString();
        }
    }
}
