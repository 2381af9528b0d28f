package t3.utils.docsview;

/**
 * The page sizes offered to choose from.
 */
public final class PageSizes {
    /**
     * Holds constants only and is never instantiated.
     */
    private PageSizes() {
    }

    /**
     * In ascending order.
     */
    public static final int[] OPTIONS = { 10, 25, 50, 100, 250, 500, 1000 };
}
