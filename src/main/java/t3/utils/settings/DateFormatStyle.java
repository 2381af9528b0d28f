package t3.utils.settings;

/**
 * How dates are shown: as ISO-8601 or in the format of the current locale.
 */
public enum DateFormatStyle {
    /**
     * Settings store name(), so renaming a constant makes saved values read back as ISO.
     */
    ISO,
    CURRENT_LOCALE
}
