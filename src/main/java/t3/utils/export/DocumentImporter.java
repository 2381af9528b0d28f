package t3.utils.export;

import com.mongodb.BasicDBObject;
import com.mongodb.DBObject;
import com.mongodb.ErrorCategory;
import com.mongodb.MongoClient;
import com.mongodb.MongoException;
import com.mongodb.MongoWriteException;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.MongoDatabase;
import com.mongodb.client.model.ReplaceOptions;

import org.bson.types.ObjectId;
import org.pmw.tinylog.Logger;

import t3.utils.connman.Connection;
import t3.utils.document.Document;
import t3.utils.export.base.AbstractExporter;
import t3.utils.export.base.ExportException;
import t3.utils.export.base.ExportStatusListener;
import t3.utils.options.ConnectionOptions;
import t3.utils.options.ImportMode;
import t3.utils.query.BaseQuery;

/**
 * Writes the documents of a query into a collection, handling an _id that is already there as the
 * import mode says: ABORT stops with an error, SKIP leaves the document out, OVERWRITE_EXISTING
 * replaces the one there, and the other modes insert the document under a new ObjectId.
 */
public class DocumentImporter extends AbstractExporter {

    /**
     * The part of the connection manager an importer uses: it takes back a connection.
     */
    protected interface ConnectionManager {
        void releaseConnection(Connection connection);
    }

    /**
     * Whether the number of documents written is logged at the end.
     */
    protected boolean reportSummary = true;
    /**
     * Takes back connections once the import is done; null while the window owns them.
     */
    protected ConnectionManager connectionManager;
    protected final Connection destination;
    protected final String destinationDbName;
    protected final String destinationCollectionName;
    protected final ImportMode mode;
    /**
     * Set in run before super.run; exportDocument relies on it being non-null.
     */
    private MongoCollection<DBObject> collection;

    /**
     * @param useNewProcessor kept for callers: documents are always written through the
     *                        collection API
     * @param overrides       kept for callers: the destination is used as it is connected
     */
    public DocumentImporter(Connection source, BaseQuery query, Connection destination, String destinationDbName,
                            String destinationCollectionName, boolean useNewProcessor, boolean autoDeref,
                            ImportMode mode, ConnectionOptions overrides, ExportStatusListener statusListener) {
        super(source, query, autoDeref, statusListener);
        this.destination = destination;
        this.destinationDbName = destinationDbName;
        this.destinationCollectionName = destinationCollectionName;
        this.mode = mode;
    }

    @Override
    public void run() {
        try {
            // The destination client must be a MongoClient; a ClassCastException here is not
            // caught by the MongoException handler.
            MongoDatabase db = ((MongoClient) destination.getClient()).getDatabase(destinationDbName);
            // Dropping and then creating leaves an empty collection. If create fails after the
            // drop, the collection stays dropped and the failure is reported as a preparation
            // error.
            if (mode == ImportMode.DROP_EXISTING_COLLECTION) {
                db.getCollection(destinationCollectionName).drop();
                db.createCollection(destinationCollectionName);
            }
            collection = db.getCollection(destinationCollectionName, DBObject.class);
        } catch (MongoException ex) {
            // The base run never starts, so no document is read.
            errorHandler.report(errorSource, new Exception("[" + getTaskName() + "] : \nCouldn't prepare the target collection", ex), false);
            hasFailed = true;
            markFinished();
            return;
        }
        // outputReady is set only once the target collection is available.
        outputReady = true;
        super.run();
        if (reportSummary) {
            Logger.info(getTaskName() + ": " + stats.getCount() + " documents written");
        }
    }

    @Override
    protected void exportDocument(Document doc, DBObject bsonDoc) {
        // Every mode gives a missing _id a fresh ObjectId; ALWAYS_INSERT_WITH_NEW_ID also replaces
        // an existing one. bsonDoc must be non-null and is changed in place.
        if (mode == ImportMode.ALWAYS_INSERT_WITH_NEW_ID || bsonDoc.get("_id") == null) {
            bsonDoc.put("_id", new ObjectId());
        }
        try {
            if (mode == ImportMode.OVERWRITE_EXISTING) {
                // The upsert inserts when no document has this _id, so this mode never reaches the
                // duplicate-key handling.
                collection.replaceOne(new BasicDBObject("_id", bsonDoc.get("_id")), bsonDoc, new ReplaceOptions().upsert(true));
                return;
            }
            try {
                collection.insertOne(bsonDoc);
            } catch (MongoWriteException ex) {
                // Only duplicate-key errors are decided by the mode; any other write error is
                // rethrown and wrapped below.
                if (ex.getError().getCategory() != ErrorCategory.DUPLICATE_KEY) {
                    throw ex;
                }
                switch (mode) {
                    case ABORT:
                        throw new ExportException("_id " + bsonDoc.get("_id") + " already exists", ex, false);
                    case SKIP:
                        listener.skipped(doc);
                        break;
                    // The remaining modes retry the insert once under a new ObjectId; a second
                    // failure is wrapped below like any MongoException.
                    default:
                        bsonDoc.put("_id", new ObjectId());
                        collection.insertOne(bsonDoc);
                }
            }
        } catch (MongoException ex) {
            throw new ExportException("[" + getTaskName() + "] : \nCouldn't write to " + destinationDbName + "."
                    + destinationCollectionName, ex, false);
        }
    }

    @Override
    protected void dispose() {
        // Only marks the task finished.
        markFinished();
    }

    @Override
    public String getTaskName() {
        return "Copy to " + destinationDbName + "." + destinationCollectionName;
    }
}
