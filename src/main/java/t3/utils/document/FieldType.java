/*
 * The field types, each with the name shown to users.
 */
package t3.utils.document;

/**
 * The BSON type of a field's value.
 */
public enum FieldType {
    /**
     * The declaration order fixes the ordinals, which FieldValueDialog uses as type combo indexes.
     */
    DOUBLE("Double"),
    STRING("String"),
    OBJECT("Object"),
    ARRAY("Array"),
    BINARY("Binary"),
    OBJECT_ID("ObjectId"),
    BOOLEAN("Boolean"),
    DATE("Date"),
    NULL("Null"),
    REGEX("Regex"),
    CODE("Code"),
    SYMBOL("Symbol"),
    INT32("Int32"),
    TIMESTAMP("Timestamp"),
    INT64("Int64"),
    DECIMAL128("Decimal128"),
    MIN_KEY("MinKey"),
    MAX_KEY("MaxKey");

    private final String displayName;

    FieldType(String displayName) {
        this.displayName = displayName;
    }

    public String getDisplayName() {
        return displayName;
    }
}
