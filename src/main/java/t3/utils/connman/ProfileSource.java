package t3.utils.connman;

/**
 * A ConnectionManager over saved connection profiles that also gives the licence checker counting
 * them.
 */
public interface ProfileSource extends ConnectionManager {

    /**
     * The checker that counts the profiles of this source.
     */
    LicenseChecker getLicenseChecker();
}
