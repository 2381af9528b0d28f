package t3.sqlnosql.schema;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;

/**
 * A value converted for a SQL column; null for SQL NULL.
 */
public class SqlValue {
    private static final DateTimeFormatter TIMESTAMP_FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS");

    private final Object value;

    public SqlValue(Object value) {
        this.value = value;
    }

    public Object getValue() {
        return value;
    }

    /**
     * The value as a literal of a SQL script: numbers and booleans as they are, timestamps in UTC,
     * bytes as hex, strings in single quotes with quotes doubled.
     */
    public String toSqlLiteral() {
        if (value == null) {
            return "NULL";
        }
        if (value instanceof Boolean) {
            return (Boolean) value ? "TRUE" : "FALSE";
        }
        // NaN and the infinities become quoted strings, e.g. 'NaN' or '-Infinity', since they have
        // no bare numeric literal.
        if (value instanceof Double && (((Double) value).isNaN() || ((Double) value).isInfinite())) {
            return "'" + value + "'";
        }
        if (value instanceof Number) {
            // toPlainString avoids exponent form, e.g. 1E+3 is written as 1000.
            return value instanceof BigDecimal ? ((BigDecimal) value).toPlainString() : value.toString();
        }
        if (value instanceof Timestamp) {
            // Written in UTC whatever the JVM's zone, to the millisecond. Finer nanoseconds are
            // dropped.
            return "'" + TIMESTAMP_FORMAT.format(((Timestamp) value).toInstant().atOffset(ZoneOffset.UTC)) + "'";
        }
        if (value instanceof byte[]) {
            // Hex bytea form, e.g. bytes 0x0A, 0xFF give '\x0aff'. An empty array gives '\x'.
            StringBuilder hex = new StringBuilder("'\\x");
            for (byte b : (byte[]) value) {
                hex.append(String.format("%02x", b));
            }
            return hex.append("'").toString();
        }
        // Doubling keeps the quote inside one literal: it's becomes 'it''s'.
        return "'" + value.toString().replace("'", "''") + "'";
    }
}
