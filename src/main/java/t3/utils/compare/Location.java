package t3.utils.compare;

/**
 * The side of a comparison a document or field belongs to.
 */
public enum Location {
    SOURCE,
    TARGET;

    /**
     * There are only two sides, so calling this twice gives back the starting side.
     */
    public Location getOppositeLocation() {
        return this == SOURCE ? TARGET : SOURCE;
    }
}
