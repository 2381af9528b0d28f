/*
 * Turns a document into JSON text by converting it to a driver object and writing that object in
 * the output mode set by the JSON options.
 */
package t3.utils;

import com.mongodb.BasicDBObject;

import org.bson.json.JsonWriterSettings;

import t3.utils.data.DocumentConverter;
import t3.utils.document.Document;
import t3.utils.options.JsonOptions;

/**
 * Writes documents as JSON text in the mode the JSON options give.
 */
public class DocumentSerializer {
    private final JsonWriterSettings settings;

    public DocumentSerializer(JsonOptions jsonOptions) {
        // The mode is read once here, so a later change to the options does not affect this
        // serializer.
        this.settings = JsonWriterSettings.builder().outputMode(jsonOptions.mode).build();
    }

    public SerializedDocument serialize(Document doc) {
        // The converted object is cast to BasicDBObject for its toJson with settings; a converter
        // result of another DBObject type would throw ClassCastException.
        return new SerializedDocument(((BasicDBObject) DocumentConverter.toDBObject(doc)).toJson(settings));
    }
}
