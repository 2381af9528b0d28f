/*
 * Negates a number and keeps its boxed type for Integer, Long, Float, BigInteger and BigDecimal.
 * Any other Number comes back as a negated Double.
 */
package t3.utils;

import java.math.BigDecimal;
import java.math.BigInteger;

public final class MathUtils {
    private MathUtils() {
    }

    /**
     * The negated number, of the same type for the JDK number types.
     */
    public static Number negate(Number number) {
        if (number instanceof Integer) {
            // Int negation wraps, so Integer.MIN_VALUE comes back unchanged.
            return -number.intValue();
        } else if (number instanceof Long) {
            return -number.longValue();
        } else if (number instanceof Float) {
            return -number.floatValue();
        } else if (number instanceof BigInteger) {
            return ((BigInteger) number).negate();
        } else if (number instanceof BigDecimal) {
            return ((BigDecimal) number).negate();
        }
        // Short, Byte and Double land here; for example, a Short 5 gives the Double -5.0.
        return -number.doubleValue();
    }
}
