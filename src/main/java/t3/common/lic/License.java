package t3.common.lic;

import t3.utils.Edition;

/**
 * A licence as the licence server issues it: the edition it unlocks, whether it is a trial and
 * whether it is for commercial use. NONE stands for "no licence" and unlocks CORE only.
 */
public class License {
    public static final License NONE = new License(Edition.CORE, false, false);

    private final Edition edition;
    private final boolean trial;
    private final boolean commercial;

    public License(Edition edition, boolean trial, boolean commercial) {
        this.edition = edition;
        this.trial = trial;
        this.commercial = commercial;
    }

    public boolean isNone() {
        // Identity, not field equality: only the NONE constant is NONE, even if another licence
        // has CORE, no trial and no commercial use.
        return this == NONE;
    }

    public boolean isTrial() {
        return this.trial;
    }

    /**
     * True for a real licence, that is neither NONE nor a trial.
     */
    public boolean isLicensed() {
        // A trial of any edition is not licensed, and neither is NONE.
        return !isNone() && !this.trial;
    }

    public boolean isCommercial() {
        return this.commercial;
    }

    public Edition getEdition() {
        return this.edition;
    }

    public LicenseStatus getStatus() {
        // Every licence but NONE is ACTIVE here, trials included; subclasses such as
        // ExpiringLicense decide on a date.
        return isNone() ? LicenseStatus.NONE : LicenseStatus.ACTIVE;
    }
}
