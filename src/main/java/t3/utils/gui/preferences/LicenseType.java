package t3.utils.gui.preferences;

/**
 * The kind of licence the Preferences dialog is shown for: it decides the Online tab's update,
 * rich-content and telemetry options.
 */
public enum LicenseType {
    /**
     * Commercial licences get the Online tab's rich-content box; see OnlineRichContentListener.
     */
    CommercialLicenseUser,
    /**
     * Non-commercial users get update notifications and a counted number of reminders.
     */
    NonCommercialLicenseUser
}
