/*
 * Holds one shared serializer for turning database values into text, reached through getDefault.
 */
package t3.utils.query.format.serializer;

import com.mongodb.util.JSON;

public final class Serializers {
    /**
     * Writes values as MongoDB extended JSON.
     */
    private static final ValueSerializer DEFAULT = JSON::serialize;

    private Serializers() {
    }

    public static ValueSerializer getDefault() {
        return DEFAULT;
    }
}
