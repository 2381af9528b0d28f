package t3.utils.document;

import org.eclipse.swt.graphics.Color;

/**
 * The colour a document is shown in; kept as an attribute of the document.
 */
@FunctionalInterface
public interface ColorProvider {
    /**
     * A functional interface, so a lambda can supply the colour.
     */
    Color getColor();
}
