package t3.utils.data;

import java.util.Date;
import java.util.List;
import java.util.UUID;
import java.util.regex.Pattern;

import org.bson.BSONObject;
import org.bson.types.BSONTimestamp;
import org.bson.types.Binary;
import org.bson.types.Code;
import org.bson.types.Decimal128;
import org.bson.types.MaxKey;
import org.bson.types.MinKey;
import org.bson.types.ObjectId;
import org.bson.types.Symbol;

import com.mongodb.BasicDBList;
import com.mongodb.BasicDBObject;
import com.mongodb.DBObject;

import t3.utils.document.ArrayField;
import t3.utils.document.ContainerField;
import t3.utils.document.CustomDocument;
import t3.utils.document.Document;
import t3.utils.document.Field;
import t3.utils.document.FieldType;

/**
 * Turns database objects into the program's documents and back.
 */
public class DocumentConverter {

    /**
     * Embedded documents become container fields and arrays array fields whose elements are named
     * "[0]", "[1]" and so on.
     */
    public static CustomDocument toDocument(DBObject object, String name) {
        CustomDocument document = new CustomDocument();
        document.setName(name);
        addFields(document, object);
        return document;
    }

    /**
     * The object as a document node, e.g. a document read from the shell's output.
     */
    public static CustomDocument convert(DBObject object, String name) {
        return toDocument(object, name);
    }

    /**
     * The database object of the document: container fields become objects, array fields lists,
     * other fields their values.
     */
    public static DBObject toDBObject(Document document) {
        // The cast holds when toValue takes its array or container branch, since both BasicDBList
        // and BasicDBObject are DBObjects; a leaf field's raw value, such as a String, would fail
        // it.
        return (DBObject) toValue(document);
    }

    /**
     * The database value of a field; the placeholders a comparison puts in for fields of the other
     * side are left out.
     */
    public static Object toValue(Field field) {
        if (field instanceof ArrayField) {
            BasicDBList list = new BasicDBList();
            for (Field element : ((ArrayField) field).getFields()) {
                // A skipped placeholder shifts later elements down one index, so the list holds
                // only the real elements, in order.
                if (!element.isPlaceholder()) {
                    list.add(toValue(element));
                }
            }
            return list;
        }
        if (field instanceof ContainerField) {
            BasicDBObject object = new BasicDBObject();
            for (Field child : ((ContainerField) field).getFields()) {
                if (!child.isPlaceholder()) {
                    // Two children with the same name leave only the later value, as put replaces
                    // the earlier one.
                    object.put(child.getName(), toValue(child));
                }
            }
            return object;
        }
        // Leaf values go back exactly as the field holds them, with no conversion by FieldType.
        return field.getValue();
    }

    private static void addFields(ContainerField container, BSONObject object) {
        // Fields are added in the object's own key order, one field for each key.
        for (String key : object.keySet()) {
            container.addField(toField(key, object.get(key)));
        }
    }

    private static Field toField(String name, Object value) {
        // List must be tested before BSONObject: a BasicDBList is both, and testing in this order
        // makes it an array field rather than an object. For example, ["a", {"b": 1}] gives "[0]"
        // as a STRING field and "[1]" as an OBJECT container holding the INT32 field b.
        if (value instanceof List) {
            ArrayField array = new ArrayField(name);
            List<?> elements = (List<?>) value;
            for (int i = 0; i < elements.size(); i++) {
                array.addField(toField("[" + i + "]", elements.get(i)));
            }
            return array;
        }
        if (value instanceof BSONObject) {
            ContainerField embedded = new ContainerField(name, FieldType.OBJECT);
            addFields(embedded, (BSONObject) value);
            return embedded;
        }
        return new Field(name, typeOf(value), value);
    }

    /**
     * Order matters here: Integer, Long and Decimal128 are all Numbers, so they are tested before
     * the Number branch, which turns the rest, such as Double, Float or Short, into DOUBLE.
     */
    private static FieldType typeOf(Object value) {
        if (value == null) return FieldType.NULL;
        if (value instanceof String) return FieldType.STRING;
        if (value instanceof Integer) return FieldType.INT32;
        if (value instanceof Long) return FieldType.INT64;
        if (value instanceof Decimal128) return FieldType.DECIMAL128;
        if (value instanceof Number) return FieldType.DOUBLE;
        if (value instanceof Boolean) return FieldType.BOOLEAN;
        if (value instanceof ObjectId) return FieldType.OBJECT_ID;
        if (value instanceof Date) return FieldType.DATE;
        // The raw Binary, byte array or UUID stays as the field's value; only the type reads
        // BINARY.
        if (value instanceof Binary || value instanceof byte[] || value instanceof UUID) return FieldType.BINARY;
        if (value instanceof Pattern) return FieldType.REGEX;
        if (value instanceof BSONTimestamp) return FieldType.TIMESTAMP;
        if (value instanceof Code) return FieldType.CODE;
        if (value instanceof Symbol) return FieldType.SYMBOL;
        if (value instanceof MinKey) return FieldType.MIN_KEY;
        if (value instanceof MaxKey) return FieldType.MAX_KEY;
        // Any other class is typed STRING while its value keeps its own class.
        return FieldType.STRING;
    }
}
