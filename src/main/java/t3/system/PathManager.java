/*
 * Gives the home folder and folder creation through two one-method interfaces, which other
 * implementations can also satisfy.
 */
package t3.system;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Where the user's files live, and how folders are made.
 */
public final class PathManager {
    private PathManager() {
    }

    public interface SystemInfo {
        File getHomeDirectory();
    }

    public interface DirectoryCreator {
        Path createDirectories(Path path) throws IOException;
    }

    public static SystemInfo getSystemInfo() {
        // A new File is built from the user.home property on each call, so a later change to the
        // property is picked up.
        return () -> new File(System.getProperty("user.home"));
    }

    public static DirectoryCreator getDirectoryCreator() {
        // Files.createDirectories also makes any missing parents and does not fail when the folder
        // already exists.
        return Files::createDirectories;
    }
}
