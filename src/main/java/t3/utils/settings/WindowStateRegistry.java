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
 * The program's settings, kept in "settings.properties" in the app directory.
 */
public class WindowStateRegistry {
    private static final String FILE_NAME = "settings.properties";
    private static WindowStateRegistry instance;
    private final Properties properties = new Properties();

    private WindowStateRegistry() {
        Path file = AppCore.resolveAppFile(FILE_NAME);
        if (file == null || !Files.exists(file)) {
            return;
        }
        try (InputStream in = Files.newInputStream(file)) {
            this.properties.load(in);
        }
        catch (IOException e) {
            Logger.error(e, "Could not read the settings from '" + file + "'.");
        }
    }

    public static synchronized WindowStateRegistry getInstance() {
        if (instance == null) {
            instance = new WindowStateRegistry();
        }
        return instance;
    }

    /**
     * Turns the "Don't show this message again" dialogs and warnings back on.
     */
    public void setEnabled(boolean enabled) {
        this.properties.setProperty("enabled", Boolean.toString(enabled));
    }

    public synchronized void save() {
        Path file = AppCore.resolveAppFile(FILE_NAME);
        if (file == null) {
            Logger.error("No app directory to save the settings in.");
            return;
        }
        try (OutputStream out = Files.newOutputStream(file)) {
            this.properties.store(out, null);
        }
        catch (IOException e) {
            Logger.error(e, "Could not save the settings to '" + file + "'.");
        }
    }
}
