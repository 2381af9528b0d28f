package t3.utils.gui;

/**
 * The fonts the user can choose in the preferences.
 */
public enum FontKey {
    /**
     * Key of the font that FontProvider keeps.
     */
    EDITOR_FONT
}
