package t3.utils;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Whether files can be written.
 */
public final class FileAccessChecks {
    private FileAccessChecks() {
    }

    /**
     * An existing file must be writable; a new one needs a writable folder to be made in, or to
     * make its missing folders in.
     */
    public static boolean canWriteOrCreate(File file) {
        if (file.exists()) {
            return file.canWrite();
        }
        // Made absolute first, so that a bare file name still has a parent folder to check.
        File parent = file.getAbsoluteFile().getParentFile();
        // Walks up to the nearest folder that exists, since the missing ones would be made inside
        // it.
        while (parent != null && !parent.exists()) {
            parent = parent.getParentFile();
        }
        // Null means no ancestor exists at all, which counts as not writable.
        return parent != null && parent.isDirectory() && parent.canWrite();
    }

    public static boolean isWritable(Path path) {
        return Files.isWritable(path);
    }
}
