package t3.utils;

/**
 * How documents are written as JSON text.
 */
public enum JsonFormat {
    /**
     * As they are, with no changes for another program.
     */
    NONE
}
