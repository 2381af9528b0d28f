package t3.utils.gui;

import java.util.EnumMap;
import java.util.Map;

import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.widgets.Display;

import t3.utils.settings.WindowStateRegistry;

/**
 * The fonts chosen in the preferences. The editor font comes from the settings (name, style and
 * height); with none set it is the display's system font. Fonts made here are disposed with their
 * display.
 */
public final class FontProvider {
    private static final Map<FontKey, Font> fonts = new EnumMap<>(FontKey.class);

    private FontProvider() {
    }

    public static Font getFont(FontKey key, Display display) {
        Font font = fonts.get(key);
        // A font whose display has been disposed is made again.
        if (font != null && !font.isDisposed()) {
            return font;
        }
        WindowStateRegistry registry = WindowStateRegistry.getInstance();
        if (registry.getEditorFontName() == null) {
            // The system font belongs to the display, so it is neither kept nor disposed here.
            return display.getSystemFont();
        }
        // The SWT Font constructor takes the name, then the height, then the style.
        return keep(key, display, new Font(display, registry.getEditorFontName(), registry.getEditorFontHeight(), registry.getEditorFontStyle()));
    }

    public static void setFont(FontKey key, FontData fontData) {
        // getCurrent is null off the UI thread, so this must run on it.
        Display display = Display.getCurrent();
        keep(key, display, new Font(display, fontData));
    }

    private static Font keep(FontKey key, Display display, Font font) {
        fonts.put(key, font);
        // The font is disposed along with its display.
        display.disposeExec(font::dispose);
        return font;
    }
}
