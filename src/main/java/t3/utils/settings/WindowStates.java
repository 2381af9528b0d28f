/*
 * Stores window sizes and locations as "x,y" text in the Properties it is given.
 * WindowStateRegistry passes its own, so these entries are saved with the other settings, under
 * keys such as "window.main.size".
 */
package t3.utils.settings;

import java.util.Properties;

import org.eclipse.swt.graphics.Point;

/**
 * The remembered sizes and locations of windows, by key, kept with the settings.
 */
public class WindowStates {
    private final Properties properties;

    WindowStates(Properties properties) {
        this.properties = properties;
    }

    public Point restoreSize(String key, Point defaultSize) {
        return restore("window." + key + ".size", defaultSize);
    }

    public Point restoreLocation(String key, Point defaultLocation) {
        return restore("window." + key + ".location", defaultLocation);
    }

    public void saveSize(String key, Point size) {
        this.properties.setProperty("window." + key + ".size", size.x + "," + size.y);
    }

    public void saveLocation(String key, Point location) {
        this.properties.setProperty("window." + key + ".location", location.x + "," + location.y);
    }

    private Point restore(String key, Point defaultValue) {
        String value = this.properties.getProperty(key);
        if (value == null) {
            return defaultValue;
        }
        try {
            String[] xy = value.split(",");
            // A malformed value, such as "800" with no comma or "a,b", throws inside the try and
            // yields the default. Extra parts, as in "1,2,3", are ignored.
            return new Point(Integer.parseInt(xy[0]), Integer.parseInt(xy[1]));
        }
        catch (RuntimeException e) {
            return defaultValue;
        }
    }
}
