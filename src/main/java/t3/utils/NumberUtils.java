package t3.utils;

import java.util.Optional;

import org.bson.types.Decimal128;

public final class NumberUtils {
    private NumberUtils() {
    }

    /**
     * A number as it is, a Decimal128 as a DecimalNumber; anything else gives no number.
     */
    public static Optional<? extends Number> toNumber(Object value) {
        if (value instanceof Decimal128) {
            // Wrapped so that callers get a java.lang.Number; a Decimal128 NaN or infinity has no
            // BigDecimal value and throws.
            return Optional.of(new DecimalNumber(((Decimal128) value).bigDecimalValue()));
        } else if (value instanceof Number) {
            return Optional.of((Number) value);
        }
        return Optional.empty();
    }

    /**
     * The number as Integer, Long, Double or DecimalNumber; Integer and Long drop any fraction.
     */
    public static Number convert(Class<?> target, Number number) {
        if (target == Integer.class) {
            // Integer and Long keep only the whole part, e.g. 3.9 gives 3.
            return number.intValue();
        } else if (target == Long.class) {
            return number.longValue();
        } else if (target == Double.class) {
            return number.doubleValue();
        } else if (target == DecimalNumber.class) {
            // Goes through the text, so a Double 0.1 becomes exactly 0.1, not its binary
            // expansion; a NaN or infinite double throws NumberFormatException.
            return number instanceof DecimalNumber ? number : DecimalNumber.parse(number.toString());
        }
        throw new IllegalArgumentException("cannot convert a number to " + target.getSimpleName());
    }

    /**
     * A DecimalNumber becomes a Decimal128; other numbers are stored as they are.
     */
    public static Object toBsonValue(Number number) {
        if (number instanceof DecimalNumber) {
            // Values beyond the digits or exponent range of Decimal128 cannot be converted and
            // fail here.
            return new Decimal128(((DecimalNumber) number).bigDecimalValue());
        }
        return number;
    }
}
