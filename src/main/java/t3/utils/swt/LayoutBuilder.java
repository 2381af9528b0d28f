/*
 * Wraps one GridLayoutFactory and passes each setter to it, returning itself so calls chain. The
 * static methods choose the starting margins and spacing, and create builds a GridLayout from
 * whatever has been set. Several methods are aliases of others.
 */
package t3.utils.swt;

import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.swt.layout.GridLayout;

/**
 * Fluent builder of a GridLayout, handing on to JFace's GridLayoutFactory.
 */
public class LayoutBuilder {
    /**
     * Each setter changes this factory in place, so one builder's settings build up until create.
     */
    private final GridLayoutFactory factory;

    private LayoutBuilder(GridLayoutFactory factory) {
        this.factory = factory;
    }

    /**
     * No margins, the default spacing.
     */
    public static LayoutBuilder fillDefaults() {
        return new LayoutBuilder(GridLayoutFactory.fillDefaults());
    }

    /**
     * The same as grid().
     */
    public static LayoutBuilder defaults() {
        return grid();
    }

    /**
     * The margins and spacing of a plain GridLayout.
     */
    public static LayoutBuilder grid() {
        return new LayoutBuilder(GridLayoutFactory.swtDefaults());
    }

    /**
     * No margins and no spacing.
     */
    public static LayoutBuilder compactGrid() {
        return new LayoutBuilder(GridLayoutFactory.fillDefaults().spacing(0, 0));
    }

    public LayoutBuilder margins(int width, int height) {
        // Applies the width to both the left and right sides, and the height to both top and
        // bottom.
        this.factory.margins(width, height);
        return this;
    }

    public LayoutBuilder margins(int left, int right, int top, int bottom) {
        // Goes to extendedMargins, which takes the four sides separately in left, right, top,
        // bottom order.
        this.factory.extendedMargins(left, right, top, bottom);
        return this;
    }

    public LayoutBuilder extendedMargins(int left, int right, int top, int bottom) {
        return margins(left, right, top, bottom);
    }

    public LayoutBuilder spacing(int horizontal, int vertical) {
        this.factory.spacing(horizontal, vertical);
        return this;
    }

    public LayoutBuilder numColumns(int columns) {
        this.factory.numColumns(columns);
        return this;
    }

    public LayoutBuilder columns(int columns) {
        return numColumns(columns);
    }

    public LayoutBuilder equalWidth(boolean equal) {
        this.factory.equalWidth(equal);
        return this;
    }

    public GridLayout create() {
        // Can be called more than once; each call gives a new GridLayout with the current
        // settings.
        return this.factory.create();
    }
}
