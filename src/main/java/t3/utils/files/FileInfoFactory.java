/*
 * Turns a path string into a FileInfo holding its absolute, normalized form, resolved against the
 * working directory.
 */
package t3.utils.files;

import java.nio.file.Paths;

/**
 * Makes FileInfo objects.
 */
public final class FileInfoFactory {
    private FileInfoFactory() {
    }

    public static FileInfo fromPath(String path) {
        return new FileInfo(Paths.get(path).toAbsolutePath().normalize());
    }
}
