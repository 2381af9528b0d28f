/*
 * Converts one document field into an SqlValue for a column of a given SqlType. convert handles
 * the NULL cases, convertValue picks a conversion by the column type, and every type without its
 * own case falls through to toText, which renders the value as a string. A value the column type
 * doesn't accept gives NULL rather than an error.
 */
package t3.sqlnosql;

import com.mongodb.BasicDBObject;

import java.math.BigDecimal;
import java.nio.ByteBuffer;
import java.sql.Timestamp;
import java.util.Date;
import java.util.UUID;

import org.bson.types.BSONTimestamp;
import org.bson.types.Binary;
import org.bson.types.Decimal128;

import t3.sqlnosql.schema.SqlType;
import t3.sqlnosql.schema.SqlValue;
import t3.utils.data.DocumentConverter;
import t3.utils.document.ContainerField;
import t3.utils.document.Field;

/**
 * Converts a document field's value for a SQL column. A value the column's type can't hold
 * becomes NULL; a missing field is NULL too.
 */
public class ValueConverter {

    public static SqlValue convert(SqlType type, Field field) {
        // A ContainerField gets past this check even when its own value is null, because its
        // content sits in its child fields and toText renders those as JSON.
        if (field == null || (field.getValue() == null && !(field instanceof ContainerField))) {
            return new SqlValue(null);
        }
        return new SqlValue(convertValue(type, field));
    }

    private static Object convertValue(SqlType type, Field field) {
        Object value = field.getValue();
        switch (type) {
            case BOOLEAN:
                return value instanceof Boolean ? value : null;
            case INT32:
                if (value instanceof Integer || value instanceof Short || value instanceof Byte) {
                    return ((Number) value).intValue();
                }
                // A Long is kept only if narrowing it changes nothing: 7L stays 7, but 5000000000L
                // narrows to a different int and becomes NULL rather than a wrong number.
                if (value instanceof Long && (Long) value == ((Long) value).intValue()) {
                    return ((Long) value).intValue();
                }
                return null;
            case INT64:
                // Only integral types are taken, so a Double such as 3.0 gives NULL here.
                return value instanceof Integer || value instanceof Long || value instanceof Short || value instanceof Byte
                        ? ((Number) value).longValue() : null;
            case DOUBLE:
                // A Decimal128 is never narrowed to a double; only a DECIMAL column takes it.
                if (value instanceof Decimal128) {
                    return null;
                }
                return value instanceof Number ? ((Number) value).doubleValue() : null;
            case DECIMAL:
                if (value instanceof Decimal128) {
                    Decimal128 decimal = (Decimal128) value;
                    // BigDecimal has no form for NaN or infinity, so those become NULL.
                    return decimal.isNaN() || decimal.isInfinite() ? null : decimal.bigDecimalValue();
                }
                if (value instanceof Double || value instanceof Float) {
                    double d = ((Number) value).doubleValue();
                    // BigDecimal.valueOf goes through the double's shortest text, so 0.1 stays 0.1
                    // and not its long binary expansion.
                    return Double.isNaN(d) || Double.isInfinite(d) ? null : BigDecimal.valueOf(d);
                }
                // Other numbers go through their text, e.g. 42L becomes 42.
                return value instanceof Number ? new BigDecimal(value.toString()) : null;
            case TIMESTAMP:
                if (value instanceof Date) {
                    return new Timestamp(((Date) value).getTime());
                }
                if (value instanceof BSONTimestamp) {
                    // A BSONTimestamp counts seconds and Timestamp counts milliseconds, so 1
                    // becomes 1000 ms; the increment is dropped.
                    return new Timestamp(((BSONTimestamp) value).getTime() * 1000L);
                }
                return null;
            case BINARY:
                if (value instanceof Binary) {
                    return ((Binary) value).getData();
                }
                if (value instanceof byte[]) {
                    return value;
                }
                if (value instanceof UUID) {
                    UUID uuid = (UUID) value;
                    // The 16 bytes are the most significant half, then the least significant half,
                    // each big-endian.
                    return ByteBuffer.allocate(16).putLong(uuid.getMostSignificantBits()).putLong(uuid.getLeastSignificantBits()).array();
                }
                return null;
            default:
                // Every type without its own case above gets the text form.
                return toText(field);
        }
    }

    /**
     * ObjectIds as hex, dates in ISO 8601 (UTC), arrays and embedded documents as JSON, other
     * values as their text.
     */
    private static String toText(Field field) {
        if (field instanceof ContainerField) {
            // Wrapping the value under the fixed key "v" lets toJson render any value, and the
            // first colon is the one after that key: {"v": [1, 2]} yields "[1, 2]".
            String json = new BasicDBObject("v", DocumentConverter.toValue(field)).toJson();
            return json.substring(json.indexOf(':') + 1, json.length() - 1).trim();
        }
        if (field.getValue() instanceof Date) {
            // Instant.toString gives ISO 8601 in UTC, ending in Z.
            return ((Date) field.getValue()).toInstant().toString();
        }
        return field.getValue().toString();
    }
}
