/*
 * Holds the version and build date read from a jar manifest's main attributes. loadAttributes
 * replaces both fields at once, and the setters set them one by one.
 */
package t3.common.lic.manifest;

import java.time.Instant;
import java.time.format.DateTimeParseException;
import java.util.Date;
import java.util.jar.Attributes;

/**
 * The version and build date a release's jar manifest carries.
 */
public class LicenseManifest {
    private String version;
    private Date buildDate;

    /**
     * Reads "Implementation-Version" and "Build-Date" (an ISO-8601 instant).
     */
    public void loadAttributes(Attributes attributes) {
        this.version = attributes.getValue(Attributes.Name.IMPLEMENTATION_VERSION);
        String date = attributes.getValue("Build-Date");
        try {
            // Instant.parse takes only an ISO-8601 instant such as one ending in Z. An absent or
            // unparsable value leaves the build date null instead of failing, just as a missing
            // version leaves the version null.
            this.buildDate = date == null ? null : Date.from(Instant.parse(date));
        }
        catch (DateTimeParseException e) {
            this.buildDate = null;
        }
    }

    public void setBuildDate(Date buildDate) {
        this.buildDate = buildDate;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public Date getBuildDate() {
        return this.buildDate;
    }

    public String getVersion() {
        return this.version;
    }

    @Override
    public String toString() {
        return "LicenseManifest{version='" + this.version + "', buildDate=" + this.buildDate + '}';
    }
}
