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
 * The root property store, kept in "stores.properties" in the app directory.
 */
public class PropertyStoreRegistry extends PropertyStore {
    private static final String FILE_NAME = "stores.properties";
    private static PropertyStoreRegistry instance;
    final Properties properties = new Properties();

    private PropertyStoreRegistry() {
        super(null, "");
        Path file = AppCore.resolveAppFile(FILE_NAME);
        if (file == null || !Files.exists(file)) {
            return;
        }
        try (InputStream in = Files.newInputStream(file)) {
            this.properties.load(in);
        }
        catch (IOException e) {
            Logger.error(e, "Could not read the stores from '" + file + "'.");
        }
    }

    public static synchronized PropertyStoreRegistry getInstance() {
        if (instance == null) {
            instance = new PropertyStoreRegistry();
        }
        return instance;
    }

    synchronized void save() {
        Path file = AppCore.resolveAppFile(FILE_NAME);
        if (file == null) {
            Logger.error("No app directory to save the stores in.");
            return;
        }
        try (OutputStream out = Files.newOutputStream(file)) {
            this.properties.store(out, null);
        }
        catch (IOException e) {
            Logger.error(e, "Could not save the stores to '" + file + "'.");
        }
    }
}
