/*
 * Holds the one Properties object that every PropertyStore made from this root shares. It is
 * loaded once, when the singleton is first requested, and written only by save().
 */
package t3.utils.settings;

import java.util.Properties;

/**
 * The root property store, kept in "stores.properties" in the app directory.
 */
public class PropertyStoreRegistry extends PropertyStore {
    private static final String FILE_NAME = "stores.properties";
    private static PropertyStoreRegistry instance;
    final Properties properties = new Properties();

    private PropertyStoreRegistry() {
        // A null root makes PropertyStore take this object as its root, and the empty prefix
        // leaves top-level keys unprefixed.
        super(null, "");
        AppPropertiesFile.load(FILE_NAME, this.properties);
    }

    public static synchronized PropertyStoreRegistry getInstance() {
        if (instance == null) {
            instance = new PropertyStoreRegistry();
        }
        return instance;
    }

    synchronized void save() {
        AppPropertiesFile.save(FILE_NAME, this.properties);
    }
}
