package t3.utils.gui;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.graphics.Image;

/**
 * The program's images, loaded once from the class path and kept for its lifetime.
 */
public final class GuiImages {
    private static final Map<String, Image> images = new HashMap<>();

    private GuiImages() {
    }

    public static synchronized Image getImage(String path) {
        Image image = images.get(path);
        if (image == null || image.isDisposed()) {
            image = ImageDescriptor.createFromFile(GuiImages.class, path).createImage();
            images.put(path, image);
        }
        return image;
    }
}
