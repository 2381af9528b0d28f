/*
 * Keeps a separate key/value store for each edition in a properties file named after the edition;
 * CORE gives "edition-core.properties". Nothing is cached: each get and each put reloads the file
 * from disk, and put rewrites the whole file.
 */
package t3.common.lic.store;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import t3.utils.AppCore;
import t3.utils.Edition;

/**
 * A key/value store of its own for each edition, kept as a properties file in the app directory.
 */
public class EditionStore {
    private final Edition edition;

    public EditionStore(Edition edition) {
        this.edition = edition;
    }

    /**
     * Gives null for a missing key, and also when there is no app directory or the file can't be
     * read.
     */
    public String get(String key) {
        try {
            return load().getProperty(key);
        }
        catch (IOException e) {
            return null;
        }
    }

    /**
     * Read, change, write: the file is rewritten with every existing entry plus this one, and any
     * failure propagates as an IOException.
     */
    public void put(String key, String value) throws IOException {
        Properties properties = load();
        properties.setProperty(key, value);
        try (OutputStream out = Files.newOutputStream(file())) {
            properties.store(out, null);
        }
    }

    private Path file() throws IOException {
        Path file = AppCore.resolveAppFile("edition-" + this.edition.name().toLowerCase() + ".properties");
        if (file == null) {
            throw new IOException("No app directory for the " + this.edition + " store.");
        }
        return file;
    }

    private Properties load() throws IOException {
        Properties properties = new Properties();
        Path file = file();
        // A missing file loads as an empty store, so the first put creates the file.
        if (Files.exists(file)) {
            try (InputStream in = Files.newInputStream(file)) {
                properties.load(in);
            }
        }
        return properties;
    }
}
