package t3.common.lic;

/**
 * State of a licence: only an ACTIVE licence unlocks its edition.
 */
public enum LicenseStatus {
    NONE,
    ACTIVE,
    EXPIRED;

    /**
     * EXPIRED and NONE both count as not active.
     */
    public boolean isActive() {
        return this == ACTIVE;
    }
}
