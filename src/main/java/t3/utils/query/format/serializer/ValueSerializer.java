package t3.utils.query.format.serializer;

/**
 * Turns a database value into text.
 */
public interface ValueSerializer {
    /**
     * The only abstract method, so a method reference such as JSON::serialize implements the
     * interface.
     */
    String serialize(Object dbValue);
}
