package t3.utils.files;

import java.nio.file.Path;

/**
 * A file a wizard page points at.
 */
public class FileInfo {
    private final Path path;

    /**
     * Package-private: made only through FileInfoFactory.
     */
    FileInfo(Path path) {
        this.path = path;
    }

    public Path getPath() {
        return this.path;
    }
}
