/*
 * Part of the stand-in for the install4j runtime (see Install4jHelper): one <entry> of the update
 * descriptor.
 */
package t3.utils.install4j;

public class UpdateDescriptorEntry {
    private final String newVersion;
    private final boolean archive;
    private final boolean singleBundle;

    UpdateDescriptorEntry(String newVersion, boolean archive, boolean singleBundle) {
        this.newVersion = newVersion;
        this.archive = archive;
        this.singleBundle = singleBundle;
    }

    public String getNewVersion() {
        return this.newVersion;
    }

    /**
     * Nothing is ever downloaded here.
     */
    public boolean isDownloaded() {
        return false;
    }

    public boolean isArchive() {
        return this.archive;
    }

    public boolean isSingleBundle() {
        return this.singleBundle;
    }
}
