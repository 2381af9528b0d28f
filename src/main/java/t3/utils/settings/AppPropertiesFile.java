/*
 * Reads and writes a java.util.Properties object as a file that AppCore resolves in the app
 * directory, for the two settings registries of this package. Neither method throws for I/O: a
 * failure is only logged, so callers go on with whatever the properties held.
 */
package t3.utils.settings;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import org.pmw.tinylog.Logger;

import t3.utils.AppCore;

/**
 * A properties file in the app directory; failures to read or write it are logged.
 */
final class AppPropertiesFile {
    private AppPropertiesFile() {
    }

    static void load(String fileName, Properties properties) {
        Path file = AppCore.resolveAppFile(fileName);
        // A missing file is not an error: the properties stay as they were, so each getter falls
        // back to its default.
        if (file == null || !Files.exists(file)) {
            return;
        }
        try (InputStream in = Files.newInputStream(file)) {
            properties.load(in);
        }
        catch (IOException e) {
            Logger.error(e, "Could not read '" + file + "'.");
        }
    }

    static void save(String fileName, Properties properties) {
        Path file = AppCore.resolveAppFile(fileName);
        if (file == null) {
            Logger.error("No app directory to save '" + fileName + "' in.");
            return;
        }
        // newOutputStream truncates an existing file, so it ends up holding exactly what store
        // writes.
        try (OutputStream out = Files.newOutputStream(file)) {
            properties.store(out, null);
        }
        catch (IOException e) {
            Logger.error(e, "Could not save '" + file + "'.");
        }
    }
}
