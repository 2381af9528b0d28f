/*
 * Keeps the program's settings in one Properties object, loaded from the file when the singleton
 * is first created and written back only by save(). Typed getters read a fixed key and fall back
 * to a default when the key is missing or, for ints and enums, unparsable. Setters store each
 * value as text. WindowStates works on the same object, so window geometry is saved with the rest.
 * keep() and restore() let a caller take a snapshot before edits and return to it.
 */
package t3.utils.settings;

import java.util.Optional;
import java.util.Properties;

import org.eclipse.swt.graphics.RGB;

import t3.utils.registry.SavedFilter;

/**
 * The program's settings, kept in "settings.properties" in the app directory.
 */
public class WindowStateRegistry {
    private static final String FILE_NAME = "settings.properties";
    private static WindowStateRegistry instance;
    private final Properties properties = new Properties();
    /**
     * The snapshot taken by keep(); it stays null until keep() is first called, so restore() needs
     * a keep() before it.
     */
    private Properties kept;

    private WindowStateRegistry() {
        AppPropertiesFile.load(FILE_NAME, this.properties);
    }

    /**
     * Synchronized so that threads racing for the first instance create it, and load the file,
     * only once.
     */
    public static synchronized WindowStateRegistry getInstance() {
        if (instance == null) {
            instance = new WindowStateRegistry();
        }
        return instance;
    }

    public WindowStates getWindowStates() {
        // A new view on each call, but over this registry's own properties rather than a copy, so
        // its changes reach the file at the next save().
        return new WindowStates(this.properties);
    }

    /**
     * Turns the "Don't show this message again" dialogs and warnings back on.
     */
    public void setEnabled(boolean enabled) {
        putBoolean("enabled", enabled);
    }

    public int getInitialPageSize() {
        // As with every int getter here, a stored value that is not an integer yields the default,
        // here 50.
        return getInt("initialPageSize", 50);
    }

    public void setInitialPageSize(int size) {
        putInt("initialPageSize", size);
    }

    public int getMaxColumns() {
        return getInt("maxColumns", 100);
    }

    public void setMaxColumns(int columns) {
        putInt("maxColumns", columns);
    }

    /**
     * How many child nodes a tree node loads at once; -1 loads them all.
     */
    public int getChildNodeCount() {
        // -1 is only a stored convention; the getter returns any stored integer unchanged.
        return getInt("childNodeCount", 100);
    }

    public void setChildNodeCount(int count) {
        putInt("childNodeCount", count);
    }

    public int getMaxParallelOps() {
        return getInt("maxParallelOps", 4);
    }

    public void setMaxParallelOps(int ops) {
        putInt("maxParallelOps", ops);
    }

    public DefaultView getDefaultView() {
        // The key holds the constant's name, not its label, so a stored "TABLE" gives TABLE, while
        // "Table View" or an unknown name gives TREE.
        return getEnum("defaultView", DefaultView.TREE);
    }

    public void setDefaultView(DefaultView view) {
        // name() rather than toString(), so "TABLE" is stored instead of "Table View", which is
        // the form getEnum can read back.
        put("defaultView", view.name());
    }

    public String getTimeZone() {
        // The default is the literal text "Local Time Zone". Any stored string is returned as it
        // is, with no check that it names a zone.
        return this.properties.getProperty("timeZone", "Local Time Zone");
    }

    public void setTimeZone(String timeZone) {
        put("timeZone", timeZone);
    }

    public DateFormatStyle getDateFormat() {
        return getEnum("dateFormat", DateFormatStyle.ISO);
    }

    public void setDateFormat(DateFormatStyle style) {
        put("dateFormat", style.name());
    }

    public IdType getIdType() {
        return getEnum("idType", IdType.OBJECT_ID);
    }

    public void setIdType(IdType idType) {
        put("idType", idType.name());
    }

    public UuidEncoding getUuidEncoding() {
        return getEnum("uuidEncoding", UuidEncoding.JAVA_LEGACY);
    }

    public void setUuidEncoding(UuidEncoding encoding) {
        put("uuidEncoding", encoding.name());
    }

    /**
     * Null when no editor font is chosen.
     */
    public String getEditorFontName() {
        return this.properties.getProperty("editorFontName");
    }

    public void setEditorFontName(String name) {
        put("editorFontName", name);
    }

    public int getEditorFontStyle() {
        return getInt("editorFontStyle", 0);
    }

    public void setEditorFontStyle(int style) {
        putInt("editorFontStyle", style);
    }

    public int getEditorFontHeight() {
        return getInt("editorFontHeight", 10);
    }

    public void setEditorFontHeight(int height) {
        putInt("editorFontHeight", height);
    }

    public Optional<RGB> getDarkThemeColor() {
        String value = this.properties.getProperty("darkThemeColor");
        if (value == null) {
            return Optional.empty();
        }
        // Expects "r,g,b" as setDarkThemeColor writes it. A malformed value is not caught here:
        // parseInt throws NumberFormatException, and fewer than three parts throws
        // ArrayIndexOutOfBoundsException.
        String[] rgb = value.split(",");
        return Optional.of(new RGB(Integer.parseInt(rgb[0]), Integer.parseInt(rgb[1]), Integer.parseInt(rgb[2])));
    }

    /**
     * Null turns the dark theme off.
     */
    public void setDarkThemeColor(RGB color) {
        if (color == null) {
            // Removing the key, rather than storing an empty value, is what makes
            // getDarkThemeColor return empty.
            this.properties.remove("darkThemeColor");
        } else {
            // Written as decimal parts joined by commas: RGB(43, 43, 43) becomes "43,43,43", which
            // getDarkThemeColor splits back into three ints.
            put("darkThemeColor", color.red + "," + color.green + "," + color.blue);
        }
    }

    /**
     * The path of a tool's executable (mongo, mongodump, mongorestore), or null when none is set.
     */
    public String getExecutablePath(String exeName) {
        // Each tool has its own key, for example "executable.mongodump".
        return this.properties.getProperty("executable." + exeName);
    }

    public void setExecutablePath(String exeName, String path) {
        put("executable." + exeName, path);
    }

    public boolean isShowTypeIconsInTree() {
        return getBoolean("showTypeIconsInTree", true);
    }

    public void setShowTypeIconsInTree(boolean show) {
        putBoolean("showTypeIconsInTree", show);
    }

    public boolean isShowTypeIconsInTable() {
        return getBoolean("showTypeIconsInTable", true);
    }

    public void setShowTypeIconsInTable(boolean show) {
        putBoolean("showTypeIconsInTable", show);
    }

    public boolean isAutoExpandFirstDocument() {
        return getBoolean("autoExpandFirstDocument", true);
    }

    public void setAutoExpandFirstDocument(boolean expand) {
        putBoolean("autoExpandFirstDocument", expand);
    }

    public boolean isMultipleTabs() {
        return getBoolean("multipleTabs", true);
    }

    public void setMultipleTabs(boolean multiple) {
        putBoolean("multipleTabs", multiple);
    }

    public boolean isShowDatabase() {
        return getBoolean("showDatabase", true);
    }

    public void setShowDatabase(boolean show) {
        putBoolean("showDatabase", show);
    }

    public boolean isRichContent() {
        return getBoolean("richContent", true);
    }

    public void setRichContent(boolean rich) {
        putBoolean("richContent", rich);
    }

    public boolean isReadOnlyDefault() {
        return getBoolean("readOnlyDefault", false);
    }

    public void setReadOnlyDefault(boolean readOnly) {
        putBoolean("readOnlyDefault", readOnly);
    }

    public boolean isCheckUpdates() {
        return getBoolean("checkUpdates", true);
    }

    public void setCheckUpdates(boolean check) {
        putBoolean("checkUpdates", check);
    }

    public boolean isNotifyUpdates() {
        return getBoolean("notifyUpdates", true);
    }

    public void setNotifyUpdates(boolean notify) {
        putBoolean("notifyUpdates", notify);
    }

    public boolean isDisableBackgroundUpdates() {
        return getBoolean("disableBackgroundUpdates", false);
    }

    public void setDisableBackgroundUpdates(boolean disable) {
        putBoolean("disableBackgroundUpdates", disable);
    }

    public boolean isTelemetryEnabled() {
        return getBoolean("telemetryEnabled", false);
    }

    public void setTelemetryEnabled(boolean enabled) {
        putBoolean("telemetryEnabled", enabled);
    }

    public boolean isShowWelcome() {
        return getBoolean("showWelcome", true);
    }

    public void setWelcome(boolean show) {
        putBoolean("showWelcome", show);
    }

    /**
     * Keeps a named filter; save() writes it with the other settings.
     */
    public void register(SavedFilter filter) {
        // Each name gets its own key, for example "savedFilter.recent", so registering a second
        // filter under the same name replaces the first.
        put("savedFilter." + filter.getName(), filter.getFilter());
    }

    private void put(String key, String value) {
        // Properties is a Hashtable, so a null value throws NullPointerException. Every setter
        // that passes a String through here therefore needs a non-null value.
        this.properties.setProperty(key, value);
    }

    private int getInt(String key, int defaultValue) {
        try {
            // The default goes in as text so that one parseInt covers both cases. For example, a
            // missing "maxColumns" parses "100" and returns 100.
            return Integer.parseInt(this.properties.getProperty(key, Integer.toString(defaultValue)));
        }
        catch (NumberFormatException e) {
            // A stored value such as "abc" or an empty string falls back to the default instead of
            // failing.
            return defaultValue;
        }
    }

    private void putInt(String key, int value) {
        put(key, Integer.toString(value));
    }

    private boolean getBoolean(String key, boolean defaultValue) {
        // parseBoolean is true only for "true", ignoring case. Any other stored text, such as
        // "yes", reads as false, not as the default.
        return Boolean.parseBoolean(this.properties.getProperty(key, Boolean.toString(defaultValue)));
    }

    private void putBoolean(String key, boolean value) {
        put(key, Boolean.toString(value));
    }

    private <E extends Enum<E>> E getEnum(String key, E defaultValue) {
        try {
            // getDeclaringClass rather than getClass, so even a constant with its own body
            // resolves to the enum type. For example, "JSON" gives DefaultView.JSON.
            return Enum.valueOf(defaultValue.getDeclaringClass(), this.properties.getProperty(key, defaultValue.name()));
        }
        catch (IllegalArgumentException e) {
            // valueOf is case-sensitive, so "tree", like any unknown name, falls back to the
            // default.
            return defaultValue;
        }
    }

    /**
     * Keeps a copy of the settings as they are, which restore() puts back.
     */
    public synchronized void keep() {
        // clone() copies only the table, but keys and values set through this class are Strings,
        // which are immutable, so later setters do not change the snapshot.
        this.kept = (Properties) this.properties.clone();
    }

    public synchronized void restore() {
        // Clearing first drops keys added since keep(), such as a newly saved filter, which putAll
        // alone would leave in place.
        this.properties.clear();
        this.properties.putAll(this.kept);
    }

    /**
     * Synchronized with keep() and restore(), so the file is not written while restore() is
     * clearing and refilling the properties.
     */
    public synchronized void save() {
        AppPropertiesFile.save(FILE_NAME, this.properties);
    }
}
