/*
 * Wraps a BigDecimal as a Number, so it can be passed wherever numbers are expected while
 * bigDecimalValue and toString keep the exact value.
 */
package t3.utils;

import java.math.BigDecimal;

/**
 * An exact decimal number, stored in MongoDB as Decimal128.
 */
public class DecimalNumber extends Number {
    private final BigDecimal value;

    public DecimalNumber(BigDecimal value) {
        this.value = value;
    }

    public static DecimalNumber parse(String text) {
        // Surrounding blanks are trimmed first; other non-numeric text makes BigDecimal throw
        // NumberFormatException.
        return new DecimalNumber(new BigDecimal(text.trim()));
    }

    public BigDecimal bigDecimalValue() {
        return value;
    }

    @Override
    public int intValue() {
        // As in BigDecimal, the narrowing conversions drop the fraction and may wrap on overflow,
        // so 2.9 gives 2.
        return value.intValue();
    }

    @Override
    public long longValue() {
        return value.longValue();
    }

    @Override
    public float floatValue() {
        return value.floatValue();
    }

    @Override
    public double doubleValue() {
        return value.doubleValue();
    }

    @Override
    public String toString() {
        return value.toString();
    }
}
