package t3.utils.gui;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.RGB;

/**
 * Colours the program shows, made once per value and kept, so callers never dispose of them.
 */
public final class GuiColors {
    private static final Map<RGB, Color> colors = new HashMap<>();

    private GuiColors() {
    }

    public static synchronized Color rgb(int red, int green, int blue) {
        // RGB compares by value, so equal components share one Color.
        return colors.computeIfAbsent(new RGB(red, green, blue), Color::new);
    }
}
