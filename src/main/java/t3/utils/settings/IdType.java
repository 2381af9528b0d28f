package t3.utils.settings;

/**
 * The kind of _id given to a new document that has none.
 */
public enum IdType {
    /**
     * Stored by name(). An unknown stored name reads back as OBJECT_ID.
     */
    NONE,
    OBJECT_ID,
    UUID,
    STRING_OBJECT_ID,
    STRING_UUID
}
