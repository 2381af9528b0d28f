/*
 * Produces DATE literals from SQL function arguments by trying date patterns in order.
 * parseDateTime accepts only the two ISO forms with milliseconds, while parseDate tries a longer
 * fallback list. Both accept either zero arguments, giving the current time, or one literal
 * argument. parseWithFormats returns the result of the first format that consumes the whole text,
 * so list order decides ambiguous inputs.
 */
package t3.utils.sqlmongo;

import java.text.DateFormat;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Objects;

public class DateLiteral extends Literal {
    /**
     * SimpleDateFormat is not thread-safe, so these shared instances are only templates: every
     * parse works on its own clone.
     */
    public static final SimpleDateFormat isoDateTimeZoneFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
    public static final SimpleDateFormat isoDateTimeFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS");

    /**
     * Tried top to bottom. The two ISO templates also appear here, so parseDate accepts everything
     * parseDateTime does.
     */
    public static final DateFormat[] fallbackFormats = {
            // locale default pattern
            new SimpleDateFormat(),
            // date only
            new SimpleDateFormat("yyyy-MM-dd"),
            new SimpleDateFormat("yyyyMMdd"),
            // no offset
            new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss"),
            new SimpleDateFormat("yyyy-MM-dd HH:mm:ss"),
            new SimpleDateFormat("yyyy-MM-dd'T'HH:mm"),
            new SimpleDateFormat("yyyy-MM-dd HH:mm"),
            // explicit offset
            isoDateTimeZoneFormat,
            new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSz"),
            new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSX"),
            new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSSZ"),
            new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSSz"),
            new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSSX"),
            // no offset
            isoDateTimeFormat,
            new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS"),
            // compact forms
            new SimpleDateFormat("yyyyMMdd'T'HHmmss.SSSZ"),
            new SimpleDateFormat("yyyyMMdd'T'HHmmss.SSSz"),
            new SimpleDateFormat("yyyyMMdd'T'HHmmss.SSSX"),
            new SimpleDateFormat("yyyyMMdd'T'HHmmss.SSS"),
            new SimpleDateFormat("yyyyMMdd'T'HHmmss"),
            new SimpleDateFormat("yyyyMMdd'T'HHmm")
    };

    public static Expression parseDateTime(ExpressionList arguments) {
        FunctionFactory.validateArguments(arguments);
        return fromArguments(arguments, isoDateTimeZoneFormat, isoDateTimeFormat);
    }

    public static Expression parseDate(ExpressionList arguments) {
        FunctionFactory.validateArguments(arguments);
        return DateLiteral.fromArguments(arguments, fallbackFormats);
    }

    public static DateLiteral parseWithFormats(final String text, final DateFormat... formats) {
        for (DateFormat format : formats) {
            try {
                // Each format gets a fresh ParsePosition. DateFormat.parse(String, ParsePosition)
                // returns null on failure, and requireNonNull in the DateLiteral constructor then
                // throws, which the catch swallows.
                ParsePosition position = new ParsePosition(0);
                DateLiteral dateLiteral = new DateLiteral(((DateFormat) format.clone()).parse(text, position));
                // Partial matches are rejected. For example, yyyy-MM-dd stops after the date part
                // of a longer timestamp, so the loop moves on to the next format.
                if (position.getIndex() == text.length()) {
                    return dateLiteral;
                }
            } catch (Exception ignore) {

            }
        }

        // Reached only when no format consumed the entire text.
        throw new RuntimeException("Invalid date/time string format: \"" + text + "\"");
    }

    public static DateLiteral fromArguments(ExpressionList arguments, DateFormat... formats) {
        // An empty or missing argument list means the current time.
        if (arguments == null || arguments.isEmpty()) {
            return new DateLiteral(new Date());
        }
        // Every argument must be a value literal that is not an identifier, and this is checked
        // before the argument count.
        if (!arguments.stream().allMatch(arg -> (arg instanceof ValueLiteral && !((ValueLiteral) arg).isIdentifier()))) {
            throw new IllegalArgumentException("invalid argument (should be a string literal)");
        }
        if (arguments.size() == 1) {
            return parseWithFormats(arguments.get(0).getValue().toString(), formats);
        }
        // Reached when two or more literal arguments are given.
        throw new IllegalArgumentException("Invalid arguments: zero or one expected");
    }

    public DateLiteral(Date value) {
        super(Objects.requireNonNull(value), "DATE");
    }
}
