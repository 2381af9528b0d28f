package t3.utils.connman;

/**
 * Told when the licence, and with it the connection limit, changed.
 */
public interface LicenseListener {
    /**
     * Called once per licence change for each registered listener.
     */
    void licenseChanged(LicenseChecker licenseChecker);
}
