package t3.utils.options;

/**
 * What an import does with the target collection and with documents whose _id is already there.
 */
public enum ImportMode {
    DROP_EXISTING_COLLECTION,
    OVERWRITE_EXISTING,
    ABORT,
    SKIP,
    ALWAYS_INSERT_WITH_NEW_ID,
    INSERT_WITH_NEW_ID_ON_CLASH
}
