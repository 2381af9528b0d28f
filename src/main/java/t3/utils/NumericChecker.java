package t3.utils;

/**
 * Compares a number of any kind with another by value, so 0, 0L and 0.0 are all equal to 0.
 */
public class NumericChecker {
    private final Number number;

    public NumericChecker(Number number) {
        this.number = number;
    }

    public boolean isEqualTo(Number other) {
        // Whole numbers compare as long, so large longs that a double cannot tell apart stay
        // distinct.
        if (isWhole(number) && isWhole(other)) {
            return number.longValue() == other.longValue();
        }
        // Otherwise they compare as double: NaN never equals itself, and a BigInteger or
        // DecimalNumber is rounded first.
        return number.doubleValue() == other.doubleValue();
    }

    private static boolean isWhole(Number n) {
        return n instanceof Integer || n instanceof Long || n instanceof Short || n instanceof Byte;
    }
}
