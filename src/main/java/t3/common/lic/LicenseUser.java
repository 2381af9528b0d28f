package t3.common.lic;

/**
 * The user a licence is issued to, known by an id that is kept per installation.
 */
public class LicenseUser {
    /**
     * Made once per installation by LicenseService.
     */
    private final String id;

    public LicenseUser(String id) {
        this.id = id;
    }

    public String getId() {
        return this.id;
    }
}
