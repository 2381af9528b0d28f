package t3.utils.gui;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;

import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Display;
import org.pmw.tinylog.Logger;

/**
 * Images the program shows, loaded or drawn once and kept for the life of the display, so callers
 * never dispose of them.
 */
public class GuiImages {
    /**
     * Not synchronized, so it is used from the UI thread only.
     */
    private static final Map<String, Image> images = new HashMap<>();

    /**
     * The image at a class path resource path, or null when there is none.
     */
    public static Image getImage(String path) {
        Image image = images.get(path);
        if (image == null || image.isDisposed()) {
            // Reset, so a disposed image is never returned when reloading it fails.
            image = null;
            // A path without a leading slash is resolved against the package of GuiImages.
            try (InputStream in = GuiImages.class.getResourceAsStream(path)) {
                // A missing resource is not cached; the next call looks for it again.
                if (in != null) {
                    image = new Image(Display.getCurrent(), in);
                    images.put(path, image);
                }
            } catch (Exception e) {
                // After a load error the method returns null.
                Logger.error(e, "Could not load the image {0}", path);
            }
        }
        return image;
    }

    /**
     * A swatch of one colour.
     */
    public static Image createColorImage(RGB rgb, int width, int height) {
        // The key holds both the colour and the size, so each size gets its own image.
        return cached("color:" + rgb + ":" + width + "x" + height, () -> {
            Display display = Display.getCurrent();
            Image image = new Image(display, width, height);
            GC gc = new GC(image);
            gc.setBackground(new Color(display, rgb));
            gc.fillRectangle(0, 0, width, height);
            gc.dispose();
            return image;
        });
    }

    /**
     * The image with a short text drawn at its lower right corner.
     */
    public static Image decorate(Image image, String suffix) {
        // Keyed by the identity of the source image and the text, so the same pair reuses one
        // result.
        return cached("decorated:" + System.identityHashCode(image) + ":" + suffix, () -> {
            Rectangle bounds = image.getBounds();
            Image decorated = new Image(image.getDevice(), bounds.width, bounds.height);
            GC gc = new GC(decorated);
            gc.drawImage(image, 0, 0);
            gc.setFont(image.getDevice().getSystemFont());
            int textWidth = gc.textExtent(suffix).x;
            int textHeight = gc.textExtent(suffix).y;
            // For example, a 16x16 image with text 6 wide and 10 high draws the text at (10, 6);
            // true keeps the background transparent.
            gc.drawText(suffix, bounds.width - textWidth, bounds.height - textHeight, true);
            gc.dispose();
            return decorated;
        });
    }

    /**
     * Images of a display that was closed are drawn again.
     */
    private static Image cached(String key, Supplier<Image> draw) {
        Image image = images.get(key);
        if (image == null || image.isDisposed()) {
            image = draw.get();
            images.put(key, image);
        }
        return image;
    }
}
