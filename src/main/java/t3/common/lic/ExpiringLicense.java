package t3.common.lic;

import java.util.Date;

import t3.utils.Edition;

/**
 * A licence that ends on a date; past that date its status is EXPIRED.
 */
public class ExpiringLicense extends License {
    private final Date expiryDate;

    public ExpiringLicense(Edition edition, boolean trial, boolean commercial, Date expiryDate) {
        super(edition, trial, commercial);
        this.expiryDate = expiryDate;
    }

    public Date getExpiryDate() {
        return this.expiryDate;
    }

    @Override
    public LicenseStatus getStatus() {
        // Strictly after now: at the expiry instant itself the licence is already EXPIRED. The
        // expiry date must not be null.
        return this.expiryDate.after(new Date()) ? LicenseStatus.ACTIVE : LicenseStatus.EXPIRED;
    }
}
