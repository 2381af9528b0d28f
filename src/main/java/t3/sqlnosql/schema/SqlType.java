package t3.sqlnosql.schema;

import t3.sqlnosql.Dialect;
import t3.utils.document.FieldType;

/**
 * The SQL type of a column, chosen from the BSON type of the field it holds.
 */
public enum SqlType {
    BOOLEAN("BOOLEAN"),
    INT32("INTEGER"),
    INT64("BIGINT"),
    DOUBLE("DOUBLE PRECISION"),
    DECIMAL("NUMERIC"),
    TIMESTAMP("TIMESTAMP"),
    BINARY("BYTEA"),
    TEXT("TEXT");

    /**
     * Only PostgreSQL names are kept, e.g. BINARY is BYTEA and DOUBLE is DOUBLE PRECISION.
     */
    private final String postgresName;

    SqlType(String postgresName) {
        this.postgresName = postgresName;
    }

    /**
     * The type's name in the dialect's SQL; PostgreSQL is the one dialect.
     */
    public String toNativeSqlType(Dialect dialect) {
        // The dialect is not looked at, so every dialect gets the PostgreSQL name.
        return postgresName;
    }

    /**
     * Strings, ObjectIds, arrays, embedded documents and the rarer types become text.
     */
    public static SqlType forFieldType(FieldType type) {
        switch (type) {
            case BOOLEAN:
                return BOOLEAN;
            case INT32:
                return INT32;
            case INT64:
                return INT64;
            case DOUBLE:
                return DOUBLE;
            case DECIMAL128:
                return DECIMAL;
            case DATE:
            // BSON dates and timestamps both map to TIMESTAMP.
            case TIMESTAMP:
                return TIMESTAMP;
            case BINARY:
                return BINARY;
            default:
                // Any other FieldType, including one added later, maps to TEXT.
                return TEXT;
        }
    }
}
