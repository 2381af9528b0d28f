package t3.utils.options;

import org.bson.json.JsonMode;

/**
 * How documents are written as JSON.
 */
public class JsonOptions {

    /**
     * Relaxed extended JSON by default: plain numbers and strings, {"$oid": ...}, {"$date": ...}.
     */
    public JsonMode mode = JsonMode.RELAXED;
}
