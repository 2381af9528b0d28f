package t3.utils.mongo.query.parser;

import com.mongodb.BasicDBObject;

import t3.utils.json.JsonUtils;
import t3.utils.json.ParseException;

/**
 * Reads a filter or a projection typed by the user.
 */
public class QueryParser {

    /**
     * Blank text gives an empty document, which matches all documents or projects all fields.
     */
    public BasicDBObject parse(String json) throws ParseException {
        BasicDBObject parsed = JsonUtils.parseQuery(json);
        return parsed == null ? new BasicDBObject() : parsed;
    }
}
