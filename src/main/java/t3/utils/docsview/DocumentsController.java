package t3.utils.docsview;

import static t3.utils.compare.Location.SOURCE;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import org.pmw.tinylog.Logger;

import com.mongodb.BasicDBList;
import com.mongodb.BasicDBObject;
import com.mongodb.DBCollection;
import com.mongodb.DBObject;
import com.mongodb.MongoClient;

import t3.utils.JsonFormat;
import t3.utils.NamedThread;
import t3.utils.compare.Location;
import t3.utils.connman.Connection;
import t3.utils.data.DocumentConverter;
import t3.utils.document.ArrayField;
import t3.utils.document.DiffState;
import t3.utils.document.Document;
import t3.utils.document.Field;
import t3.utils.document.FieldType;
import t3.utils.holder.IdPair;
import t3.utils.json.JsonUtils;
import t3.utils.json.ParseException;

/**
 * Runs the changes a view makes to its documents in the database and reports back to the view.
 * Each change is written by the document's _id with the legacy driver, on a thread of its own;
 * the view hears of the end on the UI thread: the operation is finished and the changed rows are
 * read again. A method that returns true (or an operation) has started the change, which ends
 * with the view's finishOperation, directly or through onUpdateError or showFailure. An
 * operation the view cancelled or stopped waiting for is not finished a second time. Copies write
 * by _id, replacing or inserting, so they meet no conflict to ask about.
 */
public class DocumentsController {

    /**
     * The database work of an operation, run off the UI thread.
     */
    private interface Write {
        /**
         * Runs on the write thread. The operation is passed in so a long write can check
         * isCancelled between steps. A RuntimeException thrown here becomes the operation's
         * failure.
         */
        void run(SyncOperation operation);
    }

    /**
     * Sets the value at the field's path in its own document.
     */
    public boolean setValue(Connection connection, String database, String collection, DocsViewClient client,
            Field field, FieldType type, Object value) {
        // The old value is read before the write starts, so onUpdateError gets the value as it
        // was.
        Object oldValue = field.getValue();
        start(client, "Set Value", operation -> update(connection, database, collection, field,
                new BasicDBObject("$set", new BasicDBObject(mongoPath(field), value))),
                () -> client.onFieldUpdated(field), error -> client.onUpdateError(field, oldValue, error));
        return true;
    }

    /**
     * Adds the new field under the parent, below the fields of the key path; to an array the new
     * value is appended.
     */
    public boolean addKey(Connection connection, String database, String collection, DocsViewClient client,
            Field parent, List<Field> keyPath, int position, Field newField, AddScope scope, Object options,
            boolean lightweight) {
        String path = mongoPath(parent);
        DBObject update;
        if (parent instanceof ArrayField) {
            // $push appends to the end of the array, so the position is not where the value goes.
            update = new BasicDBObject("$push", new BasicDBObject(path, newField.getValue()));
        } else {
            // Under a document, the key path's names go between the parent and the new field:
            // parent "a", key path [b] and new field "c" give "a.b.c".
            for (Field key : keyPath) {
                path = join(path, key.getName());
            }
            update = new BasicDBObject("$set", new BasicDBObject(join(path, newField.getName()), newField.getValue()));
        }
        // There is no error handler, so a failure goes to showFailure.
        start(client, "Add Field", operation -> update(connection, database, collection, parent, update),
                () -> client.onFieldUpdated(parent), null);
        return true;
    }

    /**
     * Renames the field in place under the same parent.
     */
    public boolean renameField(Connection connection, String database, String collection, DocsViewClient client,
            Field field, String newName) {
        String oldName = field.getName();
        // $rename takes the full new path: the parent's path joined with the new name. Field "a.b"
        // renamed to "c" moves to "a.c", and a top-level field gets the new name alone.
        start(client, "Rename Field", operation -> update(connection, database, collection, field,
                new BasicDBObject("$rename", new BasicDBObject(mongoPath(field), join(mongoPath(field.getParent()), newName)))),
                () -> client.onFieldUpdated(field.getParent()), error -> {
                    // An error handler replaces start's ending, and start finishes the operation
                    // only on success. So the operation is finished here, after the view has put
                    // the old name back.
                    client.onRenameError(field, oldName, error);
                    client.finishOperation();
                });
        return true;
    }

    /**
     * Removes the field from its document.
     */
    public boolean removeField(Connection connection, String database, String collection, DocsViewClient client,
            Field field) {
        // The parent is refreshed, as the field's own row is gone.
        start(client, "Remove Field", operation -> update(connection, database, collection, field,
                new BasicDBObject("$unset", new BasicDBObject(mongoPath(field), ""))),
                () -> client.onFieldUpdated(field.getParent()), null);
        return true;
    }

    public boolean removeEdgeElement(Connection connection, String database, String collection,
            DocsViewClient client, ArrayField array, boolean last) {
        // $pop with 1 removes the last element and with -1 the first.
        start(client, "Remove Element", operation -> update(connection, database, collection, array,
                new BasicDBObject("$pop", new BasicDBObject(mongoPath(array), last ? 1 : -1))),
                () -> client.onFieldUpdated(array), null);
        return true;
    }

    /**
     * Sets the array to its elements without the named one, as MongoDB removes no element by its
     * index.
     */
    public boolean removeArrayElement(Connection connection, String database, String collection,
            DocsViewClient client, ArrayField array, String elementName) {
        // Built on the calling thread from the view's elements. Placeholders and the named element
        // are left out, and the rest keep their order.
        BasicDBList elements = new BasicDBList();
        for (Field element : array.getFields()) {
            if (!element.isPlaceholder() && !element.getName().equals(elementName)) {
                elements.add(DocumentConverter.toValue(element));
            }
        }
        start(client, "Remove Element", operation -> update(connection, database, collection, array,
                new BasicDBObject("$set", new BasicDBObject(mongoPath(array), elements))),
                () -> client.onFieldUpdated(array), null);
        return true;
    }

    /**
     * Deletes the document with the id off the UI thread, then tells done the error, or null.
     */
    public void deleteDocument(Connection connection, String database, String collection, Object id,
            Consumer<Throwable> done) {
        // done is called on this thread, not the UI thread, and exactly once: with the exception,
        // or with null.
        new NamedThread(() -> {
            try {
                collection(connection, database, collection).remove(new BasicDBObject("_id", id));
            } catch (RuntimeException e) {
                Logger.error(e, "Failed to delete the document " + id);
                done.accept(e);
                return;
            }
            // This call is outside the try, so an exception thrown by done is not passed back to
            // done as a failed delete.
            done.accept(null);
        }, "Delete document").start();
    }

    /**
     * Copies documents from the collection of fromSide (the source arguments) to the other one (the
     * target arguments). The pairs hold (source id, target id), one of them null for a document
     * found on one side only; the other side's only ids are copied the other way. Each copy writes
     * the whole document by _id, inserting it where it is missing; with replaceDocuments false, the
     * fields the written document has only there are kept. The rows copied become identical; a
     * bulk copy then reads the page again, a single one its row.
     */
    public SyncOperation syncDocuments(List idPairs, List otherSideOnlyIds, Location fromSide,
            boolean replaceDocuments, Connection sourceConnection, String sourceDatabase, String sourceCollection,
            Connection targetConnection, String targetDatabase, String targetCollection, DocsViewClient client,
            boolean bulk, boolean onConflictAsk) {
        // Both collections are looked up on the calling thread, before the operation starts.
        DBCollection from = collection(sourceConnection, sourceDatabase, sourceCollection);
        DBCollection to = collection(targetConnection, targetDatabase, targetCollection);
        // A null list is taken as no ids.
        List<Object> otherIds = otherSideOnlyIds == null ? new ArrayList<>() : otherSideOnlyIds;
        List<Object[]> copied = new ArrayList<>();
        return start(client, "Copy Documents", operation -> {
            // Progress counts both lists: 3 pairs and 2 one-side ids count up to 5.
            long total = idPairs.size() + otherIds.size();
            for (Object object : idPairs) {
                // Checked before each document. Copies already written stay, and the done step
                // still reports them.
                if (operation.isCancelled()) {
                    return;
                }
                IdPair pair = (IdPair) object;
                // fromSide decides which id of the pair is read and which is written.
                Object readId = SOURCE.equals(fromSide) ? pair.first : pair.second;
                Object writeId = SOURCE.equals(fromSide) ? pair.second : pair.first;
                // A pair with no counterpart writes under the read id. From the source, (7, null)
                // writes _id 7 to the target. Each entry holds the id, its side and the
                // counterpart id.
                Object[] copy = { readId, fromSide, writeId == null ? readId : writeId };
                copyDocument(from, to, readId, copy[2], replaceDocuments);
                copied.add(copy);
                progress(client, copied.size(), total);
            }
            for (Object id : otherIds) {
                if (operation.isCancelled()) {
                    return;
                }
                // These documents exist only on the other side, so they go from `to` back to
                // `from` under the same id.
                copyDocument(to, from, id, id, replaceDocuments);
                copied.add(new Object[] { id, fromSide.getOppositeLocation(), id });
                progress(client, copied.size(), total);
            }
        }, () -> {
            for (Object[] copy : copied) {
                // Runs on the UI thread after the writes, telling the container each copied row's
                // counterpart id.
                client.getViewContainer().replaceCounterpartId(copy[0], (Location) copy[1], copy[2]);
            }
            if (bulk) {
                client.getViewContainer().refresh();
            } else if (!copied.isEmpty()) {
                // A single copy shows its first row by id and side. Nothing is shown when a cancel
                // stopped it before any document.
                client.getViewContainer().showDocumentById(copied.get(0)[0], (Location) copied.get(0)[1]);
            }
        }, null);
    }

    /**
     * Sets the field, as the document of the source arguments holds it, in the document with the
     * counterpart id of the target arguments.
     */
    public boolean copyField(Field field, Location destination, Object counterpartId, Connection sourceConnection,
            String sourceDatabase, String sourceCollection, Connection targetConnection, String targetDatabase,
            String targetCollection, DocsViewClient client, boolean onConflictAsk) {
        // An element of an array found on one side only goes with its array: $set would make an
        // object of the array it is missing from
        Field copied = field;
        while (copied.isArrayElement() && DiffState.ONE_SIDE_ONLY.contains(copied.getParent().getDiffState())) {
            copied = copied.getParent();
        }
        // The value is the field as the view holds it. It is written to the counterpart id's
        // document, not to the field's own.
        DBObject update = new BasicDBObject("$set", new BasicDBObject(mongoPath(copied), DocumentConverter.toValue(copied)));
        start(client, "Copy Field", operation -> update(collection(targetConnection, targetDatabase, targetCollection),
                counterpartId, update), () -> client.onFieldUpdated(field), null);
        return true;
    }

    /**
     * Appends the elements, trailing ones of an array, to the array at the same path in the document
     * with the counterpart id of the target arguments.
     */
    public boolean copyElements(List elements, Location destination, Object counterpartId,
            Connection sourceConnection, String sourceDatabase, String sourceCollection, Connection targetConnection,
            String targetDatabase, String targetCollection, DocsViewClient client, boolean onConflictAsk) {
        // All elements are taken to share the first one's parent. An empty list throws here, on
        // the calling thread, before any operation starts.
        Field array = ((Field) elements.get(0)).getParent();
        BasicDBList values = new BasicDBList();
        for (Object element : elements) {
            values.add(DocumentConverter.toValue((Field) element));
        }
        // $push with $each appends all values, in their order, in one update.
        DBObject update = new BasicDBObject("$push", new BasicDBObject(mongoPath(array), new BasicDBObject("$each", values)));
        start(client, "Copy Array Elements", operation -> update(collection(targetConnection, targetDatabase,
                targetCollection), counterpartId, update), () -> client.onFieldUpdated(array), null);
        return true;
    }

    /**
     * The document's fields as JSON text.
     */
    public String toJson(Document document, JsonFormat format) {
        return ((BasicDBObject) DocumentConverter.toValue(document)).toJson();
    }

    /**
     * Text for the clipboard: a document as JSON, a field as a JSON document holding it alone.
     */
    public String serializeField(DocsViewClient client, Field field, CopyFormat format) {
        if (field instanceof Document) {
            return toJson((Document) field, JsonFormat.NONE);
        }
        // A field that is not a document becomes a document holding only that field: name "a" with
        // value 1 gives {"a": 1} as JSON.
        return new BasicDBObject(field.getName(), DocumentConverter.toValue(field)).toJson();
    }

    /**
     * The fields as serializeField writes them, one a line.
     */
    public String serializeFields(DocsViewClient client, List fields) {
        List<String> lines = new ArrayList<>();
        for (Object field : fields) {
            lines.add(serializeField(client, (Field) field, CopyFormat.JSON));
        }
        // Lines are joined by "\n", with no break after the last one.
        return String.join("\n", lines);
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
        // Either returns true or throws; it never returns false.
        JsonUtils.parseQuery(json);
        return true;
    }

    /**
     * Stops a copy of documents before its next document.
     */
    public void cancel(SyncOperation operation) {
        // null is accepted, for when no operation is running.
        if (operation != null) {
            operation.cancel();
        }
    }

    /**
     * Makes the operation the view's pending one and runs the write on a thread. On the UI thread
     * then, a pending operation is finished, and done runs (also for one that was cancelled, as
     * its writes so far are made); a failure goes to onError, or else to showFailure.
     */
    private static SyncOperation start(DocsViewClient client, String title, Write write, Runnable done,
            Consumer<Throwable> onError) {
        SyncOperation operation = new SyncOperation();
        // Set before the thread starts, so the operation is already current when its write ends.
        client.setPendingOperation(operation);
        new NamedThread(() -> {
            RuntimeException error = null;
            try {
                write.run(operation);
            } catch (RuntimeException e) {
                Logger.error(e, title + " failed");
                error = e;
            }
            // A final copy of the error, for use in the lambda.
            RuntimeException failure = error;
            client.asyncExecOnUiThread(() -> {
                // Read on the UI thread. An operation the view cancelled or replaced is not
                // finished again, and its failure is only logged.
                boolean current = client.isCurrentOperation(operation);
                if (failure == null) {
                    if (current) {
                        client.finishOperation();
                    }
                    // done runs even for an operation that is no longer current, since its writes
                    // were made.
                    done.run();
                } else if (current && onError != null) {
                    onError.accept(failure);
                } else if (current) {
                    client.showFailure(title, failure);
                }
            });
        }, title).start();
        return operation;
    }

    private static void progress(DocsViewClient client, long complete, long total) {
        // Called from the write thread, so the view is updated through the UI thread.
        client.asyncExecOnUiThread(() -> client.updateProgress(complete, total));
    }

    /**
     * Reads the document from one collection and writes it to the other by the write id.
     */
    private static void copyDocument(DBCollection from, DBCollection to, Object readId, Object writeId,
            boolean replace) {
        DBObject document = from.findOne(new BasicDBObject("_id", readId));
        if (document == null) {
            throw new IllegalStateException("The document with _id " + readId + " is no longer in " + from.getFullName() + ".");
        }
        // The write id is put into the document first, so a replacement or insert carries it: read
        // id 7 with write id 9 writes a document with _id 9.
        document.put("_id", writeId);
        // A copy without _id, used for $set.
        DBObject fields = new BasicDBObject(document.toMap());
        fields.removeField("_id");
        // upsert true inserts the document when the write id is missing; multi false writes one
        // document. $set keeps the fields only the target has. A document holding nothing but _id
        // is written whole, as there is nothing to $set.
        to.update(new BasicDBObject("_id", writeId), replace || fields.keySet().isEmpty() ? document
                : new BasicDBObject("$set", fields), true, false);
    }

    private static void update(Connection connection, String database, String collection, Field field, DBObject update) {
        // Writes to the document the field belongs to.
        update(collection(connection, database, collection), field.getDocumentId(null), update);
    }

    private static void update(DBCollection collection, Object id, DBObject update) {
        // With no upsert, a count of 0 means no document has the id any longer. That is turned
        // into the operation's failure.
        if (collection.update(new BasicDBObject("_id", id), update).getN() == 0) {
            throw new IllegalStateException("The document with _id " + id + " is no longer in " + collection.getFullName() + ".");
        }
    }

    private static DBCollection collection(Connection connection, String database, String collection) {
        // The connection's client is used as the legacy MongoClient, through getDB.
        return ((MongoClient) connection.getClient()).getDB(database).getCollection(collection);
    }

    /**
     * The path of the field in MongoDB's dot notation, array elements by their index ("tags.0").
     */
    private static String mongoPath(Field field) {
        // A document's path is empty, so its fields get their name alone.
        if (field.getParent() == null || field instanceof Document) {
            return "";
        }
        String name = field.getName();
        // Element names are bracketed indexes, and the brackets are cut: element "[0]" of "tags"
        // gives "tags.0".
        return join(mongoPath(field.getParent()), field.isArrayElement() ? name.substring(1, name.length() - 1) : name);
    }

    private static String join(String path, String key) {
        // An empty path adds no dot: ("", "a") gives "a", and ("a", "b") gives "a.b".
        return path.isEmpty() ? key : path + "." + key;
    }
}
