package t3.utils.gui.preferences;

/**
 * The tab the Preferences dialog opens on.
 */
public enum PreferencesTab {
    GENERAL,
    MEGA_SHELL,
    MONGODUMP,
    MONGORESTORE,
    LEGACY_UUID,
    UPDATES
}
