/*
 * Wraps one GridDataFactory and passes each setter to it, returning itself so calls chain. The
 * static methods choose the starting defaults, and create builds a GridData. newGridData,
 * newGridDataFill, alignment and hint are aliases of other methods.
 */
package t3.utils.swt;

import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;

/**
 * Fluent builder of a GridData, handing on to JFace's GridDataFactory.
 */
public class LayoutDataBuilder {
    /**
     * Each setter changes this factory in place, so settings build up across calls until create.
     */
    private final GridDataFactory factory;

    private LayoutDataBuilder(GridDataFactory factory) {
        this.factory = factory;
    }

    /**
     * Fills both ways, grabs nothing.
     */
    public static LayoutDataBuilder fillDefaults() {
        return new LayoutDataBuilder(GridDataFactory.fillDefaults());
    }

    /**
     * The defaults of a plain GridData.
     */
    public static LayoutDataBuilder swtDefaults() {
        return new LayoutDataBuilder(GridDataFactory.swtDefaults());
    }

    public static LayoutDataBuilder newGridData() {
        return swtDefaults();
    }

    public static LayoutDataBuilder newGridDataFill() {
        return fillDefaults();
    }

    public LayoutDataBuilder grab(boolean horizontal, boolean vertical) {
        this.factory.grab(horizontal, vertical);
        return this;
    }

    public LayoutDataBuilder align(int horizontal, int vertical) {
        // Takes SWT alignment constants, such as SWT.FILL or SWT.BEGINNING, for each direction.
        this.factory.align(horizontal, vertical);
        return this;
    }

    public LayoutDataBuilder alignment(int horizontal, int vertical) {
        return align(horizontal, vertical);
    }

    public LayoutDataBuilder span(int horizontal, int vertical) {
        // The number of grid columns and rows the control covers.
        this.factory.span(horizontal, vertical);
        return this;
    }

    public LayoutDataBuilder sizeHint(int width, int height) {
        // SWT.DEFAULT in either direction leaves that size to the control's preferred size.
        this.factory.hint(width, height);
        return this;
    }

    public LayoutDataBuilder hint(int width, int height) {
        return sizeHint(width, height);
    }

    public LayoutDataBuilder indent(int horizontal, int vertical) {
        this.factory.indent(horizontal, vertical);
        return this;
    }

    public LayoutDataBuilder minimumSize(int width, int height) {
        // Sets GridData's minimumWidth and minimumHeight.
        this.factory.minSize(width, height);
        return this;
    }

    public GridData create() {
        return this.factory.create();
    }
}
