package t3.utils.json;

import com.mongodb.BasicDBObject;

/**
 * Reads the JSON documents of a query: filter, projection and sort. Shell forms such as
 * ObjectId("...") and ISODate("...") are accepted.
 */
public final class JsonUtils {
    private JsonUtils() {
    }

    public static BasicDBObject parseQuery(String json) throws ParseException {
        // All three parts are read the same way, with no checks specific to the part.
        return parse(json);
    }

    public static BasicDBObject parseProjection(String json) throws ParseException {
        return parse(json);
    }

    public static BasicDBObject parseSort(String json) throws ParseException {
        return parse(json);
    }

    /**
     * Null or blank text gives null: no such part in the query.
     */
    private static BasicDBObject parse(String json) throws ParseException {
        if (json == null || json.trim().isEmpty()) {
            return null;
        }
        try {
            return BasicDBObject.parse(json);
        }
        catch (RuntimeException e) {
            throw new ParseException("Invalid JSON: " + json, e);
        }
    }
}
