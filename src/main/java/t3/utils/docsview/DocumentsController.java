package t3.utils.docsview;

import java.util.List;

import com.mongodb.BasicDBList;
import com.mongodb.BasicDBObject;

import t3.utils.JsonFormat;
import t3.utils.compare.Location;
import t3.utils.connman.Connection;
import t3.utils.document.ArrayField;
import t3.utils.document.ContainerField;
import t3.utils.document.Document;
import t3.utils.document.Field;
import t3.utils.document.FieldType;
import t3.utils.json.JsonUtils;
import t3.utils.json.ParseException;

/**
 * Runs the changes a view makes to its documents in the database and reports back to the view.
 * Writing to the database is not available yet: each change tells the user so and starts
 * nothing, so the methods that say whether they started an operation return false.
 */
public class DocumentsController {
    private static final String NOT_AVAILABLE = "Changing documents from this view is not available yet.";

    private static boolean notAvailable(DocsViewClient client, String title) {
        client.showInfo(title, NOT_AVAILABLE);
        return false;
    }

    public boolean setValue(Connection connection, String database, String collection, DocsViewClient client,
            Field field, FieldType type, Object value) {
        return notAvailable(client, "Set Value");
    }

    public boolean addKey(Connection connection, String database, String collection, DocsViewClient client,
            Field parent, List<Field> keyPath, int position, Field newField, AddScope scope, Object options,
            boolean lightweight) {
        return notAvailable(client, "Add Field");
    }

    public boolean renameField(Connection connection, String database, String collection, DocsViewClient client,
            Field field, String newName) {
        return notAvailable(client, "Rename Field");
    }

    public boolean removeEdgeElement(Connection connection, String database, String collection,
            DocsViewClient client, ArrayField array, boolean last) {
        return notAvailable(client, "Remove Element");
    }

    public boolean removeArrayElement(Connection connection, String database, String collection,
            DocsViewClient client, ArrayField array, String elementName) {
        return notAvailable(client, "Remove Element");
    }

    /**
     * Copies documents from one collection to the other. The view shows the operation as running
     * once this returns, so the refusal comes afterwards and ends it.
     */
    public SyncOperation syncDocuments(List idPairs, List otherSideOnlyIds, Location fromSide, boolean syncReferences,
            Connection sourceConnection, String sourceDatabase, String sourceCollection, Connection targetConnection,
            String targetDatabase, String targetCollection, DocsViewClient client, boolean bulk,
            boolean onConflictAsk) {
        client.asyncExecOnUiThread(() -> client.showOperationError("Copy Documents", NOT_AVAILABLE));
        return null;
    }

    public boolean copyField(Field field, Location destination, Object counterpartId, Connection sourceConnection,
            String sourceDatabase, String sourceCollection, Connection targetConnection, String targetDatabase,
            String targetCollection, DocsViewClient client, boolean onConflictAsk) {
        return notAvailable(client, "Copy Field");
    }

    public boolean copyElements(List elements, Location destination, Object counterpartId,
            Connection sourceConnection, String sourceDatabase, String sourceCollection, Connection targetConnection,
            String targetDatabase, String targetCollection, DocsViewClient client, boolean onConflictAsk) {
        return notAvailable(client, "Copy Array Elements");
    }

    /**
     * The document's fields as JSON text.
     */
    public String toJson(Document document, JsonFormat format) {
        return ((BasicDBObject) toValue(document)).toJson();
    }

    private static Object toValue(Field field) {
        if (field instanceof ArrayField) {
            BasicDBList list = new BasicDBList();
            for (Field element : ((ArrayField) field).getFields()) {
                list.add(toValue(element));
            }
            return list;
        }
        if (field instanceof ContainerField) {
            BasicDBObject object = new BasicDBObject();
            for (Field child : ((ContainerField) field).getFields()) {
                object.put(child.getName(), toValue(child));
            }
            return object;
        }
        return field.getValue();
    }

    /**
     * Text for the clipboard; none yet, so nothing is copied.
     */
    public String serializeField(DocsViewClient client, Field field, CopyFormat format) {
        return null;
    }

    public String serializeFields(DocsViewClient client, List fields) {
        return null;
    }

    /**
     * The settings of the value editors; there are none yet.
     */
    public Object getEditorSettings() {
        return null;
    }

    /**
     * @throws ParseException when the text is no JSON document
     */
    public boolean validateJson(String json) throws ParseException {
        JsonUtils.parseQuery(json);
        return true;
    }

    /**
     * Cancels the operation; as no operation is started yet, there is none to cancel.
     */
    public void cancel(SyncOperation operation) {
    }
}
