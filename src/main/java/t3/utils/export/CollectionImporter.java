/*
 * Copies documents from a DocumentSource into a MongoDB collection on the thread that calls run,
 * and handles _id clashes according to the ImportMode. run may drop and recreate the target first.
 * It then pulls documents one at a time, gives them a generated _id where needed through
 * prepareDocument and newId, converts each to a DBObject and either upserts or inserts it. The
 * atomic flags and counters are shared with other threads that poll progress or call cancel.
 * Outcomes go to the ImportListener, and the source is closed in a finally block whatever happens.
 */
package t3.utils.export;

import com.mongodb.BasicDBObject;
import com.mongodb.DBObject;
import com.mongodb.ErrorCategory;
import com.mongodb.MongoClient;
import com.mongodb.MongoException;
import com.mongodb.MongoInterruptedException;
import com.mongodb.MongoSocketException;
import com.mongodb.MongoWriteException;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.MongoDatabase;
import com.mongodb.client.model.UpdateOptions;

import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import org.bson.types.ObjectId;

import t3.utils.docsview.ProgressTask;
import t3.utils.document.Document;
import t3.utils.document.Field;
import t3.utils.document.DocumentSource;
import t3.utils.document.FieldType;
import t3.utils.data.DocumentConverter;
import t3.utils.options.ImportMode;
import t3.utils.settings.WindowStateRegistry;

/**
 * Imports documents into a MongoDB collection.
 */
public class CollectionImporter implements Runnable, ProgressTask {

    /**
     * Starts true. cancel clears it and the loop reads it before each document, so a cancel takes
     * effect between documents, never during a write.
     */
    private final AtomicBoolean running = new AtomicBoolean(true);
    private final AtomicBoolean started = new AtomicBoolean(false);
    private final AtomicBoolean finished = new AtomicBoolean(false);
    /**
     * Counts documents taken through the loop, including ones skipped as duplicates in SKIP mode;
     * a null returned by prepareDocument is not counted.
     */
    private final AtomicLong processedCount = new AtomicLong(0);
    private final AtomicLong expectedCount;
    private final MongoClient client;
    private final String database;
    private final String collectionName;
    private final ImportMode mode;
    private final DocumentSource documents;
    private final ImportListener listener;

    /**
     * Constructor.
     *
     * @param collectionName The name of the collection to insert inside.
     * @param documents all the documents to insert. This importer takes responsibility for
     * closing this object when it is finished with it.
     * @param listener listener for events such as the process finishing or an exception being
     * thrown.
     */
    public CollectionImporter(MongoClient client, String database, String collectionName,
                              ImportMode mode, DocumentSource documents, ImportListener listener) {
        super();
        this.client = Objects.requireNonNull(client);
        this.database = database;
        this.collectionName = collectionName;
        this.mode = mode;
        this.documents = Objects.requireNonNull(documents);
        this.listener = listener;
        // Uses the source's count when it reports one and -2 otherwise; getTotal returns this
        // value unchanged.
        this.expectedCount = documents.count()
                .map(AtomicLong::new) // The size is known
                .orElse(new AtomicLong(-2L)); // The size is unknown
    }

    @Override
    public final void run() {
        try {
            // Set before setup runs, so hasStarted is already true even if setup or the drop
            // throws.
            started.set(true);
            setup();
            MongoDatabase db = client.getDatabase(database);
            MongoCollection<DBObject> collection = db.getCollection(collectionName, DBObject.class);
            // The collection is dropped, recreated explicitly, and the handle is fetched again
            // before any insert.
            if (mode == ImportMode.DROP_EXISTING_COLLECTION) {
                collection.drop();
                db.createCollection(collectionName);
                collection = db.getCollection(collectionName, DBObject.class);
            }
            listener.status("Starting import...");
            // The loop ends when the source runs out or when cancel was called; both cases reach
            // done below, so a cancelled import reports done, not failed.
            while (documents.hasNext() && running.get()) {
                Document doc = prepareDocument(documents.next());
                // This happens only when the source yields null; such entries are skipped without
                // counting.
                if (doc == null) {
                    continue;
                }
                DBObject bsonDoc = DocumentConverter.toDBObject(doc);
                Object id = bsonDoc.get("_id");
                // replaceOne with upsert keyed on _id replaces the existing document with that
                // _id, or inserts it when there is none, so the duplicate-key handling below never
                // runs in this mode.
                if (mode == ImportMode.OVERWRITE_EXISTING) {
                    collection.replaceOne(new BasicDBObject("_id", id), bsonDoc,
                            new UpdateOptions().upsert(true));
                } else {
                    try {
                        collection.insertOne(bsonDoc);
                    } catch (MongoWriteException ex) {
                        // Write errors other than a duplicate key are rethrown and, as
                        // MongoExceptions, are reported below as "Database error".
                        if (ex.getError().getCategory() != ErrorCategory.DUPLICATE_KEY) {
                            throw ex;
                        }
                        switch (mode) {
                            case ABORT:
                                // Documents inserted before the clash stay in the collection; the
                                // exception is passed to listener.failed unchanged.
                                throw new DuplicateIdException(this, id, ex);
                            case SKIP:
                                // The document is reported as skipped but still counted as
                                // processed.
                                listener.skipped(doc);
                                break;
                            // These modes retry once under a freshly generated _id. After a drop,
                            // a clash can only come from duplicate ids within the source. If the
                            // retry also fails, the exception leaves the loop.
                            case ALWAYS_INSERT_WITH_NEW_ID:
                            case DROP_EXISTING_COLLECTION:
                            case INSERT_WITH_NEW_ID_ON_CLASH:
                                Object randomNewId = newId().getValue();
                                bsonDoc.put("_id", randomNewId);
                                collection.insertOne(bsonDoc);
                                break;
                            default:
                                throw ex;
                        }
                    }
                }
                processedCount.incrementAndGet();
            }
            listener.done();
        } catch (ImportException ex) {
            // ImportException is caught first because the final Throwable catch would otherwise
            // wrap it again. The two Mongo subclasses also have to come before MongoException to
            // get their own messages.
            listener.failed(ex);
        } catch (MongoSocketException ex) {
            listener.failed(new ImportException(this, "Connection error", ex));
        } catch (MongoInterruptedException ex) {
            listener.failed(new ImportException(this, "Cancelled", ex));
        } catch (MongoException ex) {
            listener.failed(new ImportException(this, "Database error", ex));
        } catch (IllegalStateException ex) {
            listener.failed(new ImportException(this, "Connection was closed", ex));
        } catch (Throwable ex) {
            listener.failed(new ImportException(this, "An error occurred while retrieving documents", ex));
        } finally {
            try {
                // The source is always closed here, as the constructor contract requires. A
                // failure to close calls failed as well, possibly after done or after an earlier
                // failed.
                documents.close();
            } catch (Exception ex) {
                listener.failed(new ImportException(this, "Failed to close connection cursor", ex));
            }
            cleanup();
            // Set last, after cleanup, so isFinished only turns true once the source is closed and
            // the hook has run.
            finished.set(true);
        }
    }

    /**
     * Hook run inside the try before the collection is touched; an exception thrown here is
     * reported through listener.failed.
     */
    protected void setup() {
        // Default NOOP
    }

    /**
     * Hook run in the finally block after the source is closed, on success, failure and cancel
     * alike.
     */
    protected void cleanup() {
        // Default NOOP
    }

    /**
     * Returns the same document, possibly with a new _id; null stays null.
     */
    protected Document prepareDocument(Document doc) {
        if (doc == null) {
            return null;
        }
        // In this mode every document is given a new _id, even one it already has.
        if (mode == ImportMode.ALWAYS_INSERT_WITH_NEW_ID) {
            Field _id = newId();
            doc.setIdField(_id);
        }
        // In any mode, a missing or null _id is replaced. For example, {name: "a"} imported in
        // SKIP mode gets a generated _id before insertion.
        if (!doc.hasField("_id") || doc.getField("_id").getValue() == null) {
            Field newId = newId();
            doc.setIdField(newId);
        }
        return doc;
    }

    /**
     * The id type comes from the application-wide setting in WindowStateRegistry. The first case
     * gives the ObjectId as its hex string, the next a UUID string, UUID a binary UUID, and any
     * other setting a native ObjectId.
     */
    protected Field newId() {
        switch (WindowStateRegistry.getInstance().getIdType()) {
            case STRING_OBJECT_ID:
                return new Field("_id", FieldType.STRING, new ObjectId().toString());
            case STRING_UUID:
                return new Field("_id", FieldType.STRING, UUID.randomUUID().toString());
            case UUID:
                return new Field("_id", FieldType.BINARY, UUID.randomUUID());
            default:
                return new Field("_id", FieldType.OBJECT_ID, new ObjectId());
        }
    }

    @Override
    public boolean hasStarted() {
        return started.get();
    }

    @Override
    public boolean isFinished() {
        return finished.get();
    }

    /**
     * Only clears the flag; the document in progress is finished, then run leaves the loop,
     * reports done and closes the source.
     */
    @Override
    public void cancel() {
        // CollectionImporter is responsible to close its cursor upon soft cancel
        running.set(false);
    }

    @Override
    public long getTotal() {
        // -2 when the source gave no count.
        return expectedCount.get();
    }

    @Override
    public long getProcessed() {
        return processedCount.get();
    }

}
