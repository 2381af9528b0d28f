/*
 * Finds and opens the jar file that a class location URL points to.
 */
package t3.common.lic.manifest;

import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.jar.JarFile;

/**
 * Helpers for the jar a class was loaded from.
 */
public final class JarFiles {
    private JarFiles() {
    }

    public static boolean isJarFile(URL url) {
        // Tests only the end of the path, ignoring case: "/lib/App.JAR" passes and a null URL
        // fails.
        return url != null && url.getPath().toLowerCase().endsWith(".jar");
    }

    public static JarFile openJar(URL url) throws IOException {
        try {
            // The caller owns the JarFile and must close it. A URL that isn't a valid URI becomes
            // an IOException, so callers handle a single exception type.
            return new JarFile(new File(url.toURI()));
        }
        catch (URISyntaxException e) {
            throw new IOException("Not a file: " + url, e);
        }
    }
}
