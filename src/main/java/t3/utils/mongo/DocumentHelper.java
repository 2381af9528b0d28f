package t3.utils.mongo;

import java.nio.ByteBuffer;
import java.util.Date;

import org.bson.types.ObjectId;

import com.mongodb.BasicDBList;
import com.mongodb.BasicDBObject;
import com.mongodb.DBObject;

import t3.utils.data.DocumentConverter;
import t3.utils.document.Document;
import t3.utils.document.FieldType;

/**
 * Helps with documents read from MongoDB: their ids and the values of new fields.
 */
public class DocumentHelper {

    /**
     * The id as a key that equals the key of an equal id; binary ids are arrays, which don't.
     */
    public static Object toIdKey(Object id) {
        if (id instanceof byte[]) {
            // ByteBuffer equality and hash follow the remaining bytes, so equal binary ids match
            // as map keys. The array isn't copied, so it must not change afterwards.
            return ByteBuffer.wrap((byte[]) id);
        }
        return id;
    }

    public static Document toDocument(DBObject object, String name) {
        return DocumentConverter.toDocument(object, name);
    }

    /**
     * The id as it is shown: an ObjectId by its hex digits, other ids as their text.
     */
    public String formatId(Object id) {
        if (id instanceof ObjectId) {
            // Gives the 24 lowercase hex digits.
            return ((ObjectId) id).toHexString();
        }
        // A null id gives the text "null".
        return String.valueOf(id);
    }

    /**
     * The value a new field of the type starts with; null for types without a plain one.
     */
    public Object getDefaultValue(FieldType type) {
        if (type == null) {
            return null;
        }
        switch (type) {
        case STRING:
            return "";
        case INT32:
            // This is a boxed Integer, while INT64 gets 0L, so each value keeps its own BSON type.
            return 0;
        case INT64:
            return 0L;
        case DOUBLE:
            return 0.0;
        case BOOLEAN:
            return false;
        case OBJECT_ID:
            // A fresh id is made on each call.
            return new ObjectId();
        case DATE:
            // The current time at the call.
            return new Date();
        case OBJECT:
            return new BasicDBObject();
        case ARRAY:
            return new BasicDBList();
        default:
            return null;
        }
    }
}
