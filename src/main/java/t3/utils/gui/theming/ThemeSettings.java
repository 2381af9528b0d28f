package t3.utils.gui.theming;

import org.eclipse.swt.graphics.RGB;

import t3.utils.settings.WindowStateRegistry;

/**
 * The editor theme colour. The Preferences dialog previews a colour while it is open; OK commits
 * it (the dialog stores it in the settings), Cancel reverts to the stored one.
 */
public final class ThemeSettings {
    private static boolean previewing;
    private static RGB previewColor;

    private ThemeSettings() {
    }

    /**
     * The colour to show: the previewed one, else the stored dark theme colour; null for the
     * default (light) theme.
     */
    public static RGB getColor() {
        // While previewing, even a null preview wins and shows the light theme, whatever is
        // stored.
        return previewing ? previewColor : WindowStateRegistry.getInstance().getDarkThemeColor().orElse(null);
    }

    public static void previewColor(RGB color) {
        previewColor = color;
        previewing = true;
    }

    public static void commitTheme() {
        // Storing the colour is left to the dialog; this only drops the preview.
        endPreview();
    }

    public static void revertThemePreview() {
        endPreview();
    }

    private static void endPreview() {
        // From here on, getColor falls back to the stored dark-theme colour.
        previewing = false;
        previewColor = null;
    }
}
