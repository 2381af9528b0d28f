package t3.utils.export.base;

import com.mongodb.BasicDBObject;
import com.mongodb.DBObject;
import com.mongodb.DBRef;
import com.mongodb.MongoClient;

import org.pmw.tinylog.Logger;

import t3.utils.DocumentSerializer;
import t3.utils.connman.Connection;
import t3.utils.data.DocumentConverter;
import t3.utils.docsview.ProgressTask;
import t3.utils.document.Document;
import t3.utils.options.JsonOptions;
import t3.utils.query.BaseQuery;

/**
 * Runs a query and hands each of its documents to exportDocument, then disposes of the output and
 * tells the listener how the export ended. Setting finished from another thread (cancel) stops
 * the export after the document at hand, and the stop is reported as a cancel.
 */
public abstract class AbstractExporter implements Runnable, ProgressTask {

    /**
     * Makes the serializer for the JSON options.
     */
    protected interface SerializerFactory {
        DocumentSerializer create(JsonOptions jsonOptions);
    }

    /**
     * Told of an error that ends the export before it reads a document.
     */
    protected interface ErrorHandler {
        void report(Object source, Exception error, boolean silent);
    }

    protected final Connection connection;
    /**
     * The query whose documents are exported; null when an exporter is handed its documents.
     */
    protected final BaseQuery query;
    /**
     * Whether a top-level DBRef is replaced by the document it points to.
     */
    protected final boolean autoDeref;
    protected final ExportStatusListener listener;
    protected final ExportStats stats = new ExportStats();
    protected final SerializerFactory serializerFactory = DocumentSerializer::new;
    protected final Object errorSource = this;
    protected final ErrorHandler errorHandler;

    /**
     * Whether the number of documents is counted before the export, for its progress.
     */
    protected boolean reportProgress = true;
    /**
     * Subclasses set this once their output is open; run refuses to start without it.
     */
    protected boolean outputReady = false;
    protected boolean hasFailed = false;
    protected volatile boolean started = false;
    protected volatile boolean finished = false;
    /**
     * -2 while the number of documents is not known.
     */
    protected volatile long totalCount = -2;
    protected volatile long exportedCount = 0;

    public AbstractExporter(Connection connection, BaseQuery query, boolean autoDeref, ExportStatusListener listener) {
        this.connection = connection;
        this.query = query;
        this.autoDeref = autoDeref;
        this.listener = listener;
        // Logs the error, then passes it to the listener.
        this.errorHandler = (source, error, silent) -> {
            Logger.error(error, "Export failed");
            this.listener.onError(this.stats, error, silent);
        };
    }

    @Override
    public void run() {
        // Set first, so hasStarted is true even when run stops at once for lack of output.
        started = true;
        // Cleared here, so a stop that was asked for before run does not carry into this run.
        finished = false;
        boolean isInterrupted = false;
        stats.resetStats();
        exportedCount = 0;
        // Without output there is no dispose and no onCompleted or onCancelled; the listener gets
        // only onError.
        if (!outputReady) {
            errorHandler.report(errorSource, new Exception("[" + getTaskName() + "] : \nNo output to export to"), false);
            hasFailed = true;
            markFinished();
            return;
        }
        try {
            totalCount = reportProgress ? query.getSize() : -2;
            while (query.hasNext()) {
                // Checked before each document, so a stop takes effect between documents and never
                // halfway through one.
                if (Thread.currentThread().isInterrupted() || finished) {
                    isInterrupted = true;
                    break;
                }
                DBObject bsonDoc = query.next();
                // Done before conversion, so the converted Document already holds the referenced
                // document.
                if (autoDeref) {
                    dereference(bsonDoc);
                }
                exportDocument(DocumentConverter.toDocument(bsonDoc, ""), bsonDoc);
                // Counted only after exportDocument returns, so a document that fails is never
                // counted.
                exportedCount++;
                stats.increment();
            }
        } catch (ExportException ex) {
            // The exception carries its own silent flag to the listener.
            hasFailed = true;
            ex.notifyListener(listener, stats);
        } catch (Throwable th) {
            // Any other error is reported as not silent.
            hasFailed = true;
            Logger.warn(th);
            listener.onError(stats, th, false);
        } finally {
            // The query is closed on every path out of the loop.
            query.close();
        }
        // Set before dispose, so observers see the export as finished while its output is closing.
        finished = true;
        try {
            // Also runs after a failure or a stop, so the output is always closed once it is open.
            dispose();
        } catch (ExportException ex) {
            ex.notifyListener(listener, stats);
            return;
        }
        // A stop leaves the loop without an error, so only a run with no failure ends in
        // onCompleted.
        if (isInterrupted) {
            listener.onCancelled(stats);
        } else if (!hasFailed) {
            completed();
        }
    }

    /**
     * Only top-level fields are resolved. A reference with no database name is looked up in the
     * query's database, and one whose target is not found is left as it is.
     */
    private void dereference(DBObject bsonDoc) {
        MongoClient client = (MongoClient) connection.getClient();
        for (String key : bsonDoc.keySet()) {
            Object value = bsonDoc.get(key);
            if (value instanceof DBRef) {
                DBRef ref = (DBRef) value;
                String db = ref.getDatabaseName() != null ? ref.getDatabaseName() : query.getDatabaseName();
                // The target is looked up by its _id.
                DBObject target = client.getDB(db).getCollection(ref.getCollectionName()).findOne(new BasicDBObject("_id", ref.getId()));
                if (target != null) {
                    bsonDoc.put(key, target);
                }
            }
        }
    }

    /**
     * May throw ExportException to end the export; run then passes it to the listener.
     */
    protected abstract void exportDocument(Document doc, DBObject bsonDoc) throws ExportException;

    /**
     * Closes the output; called once the documents are written or the export stopped.
     */
    protected abstract void dispose() throws ExportException;

    protected void markFinished() {
        finished = true;
    }

    /**
     * Stops the export: a running export ends after the document at hand.
     */
    public void abort() {
        // The field is volatile, so the exporting thread sees the stop before its next document.
        finished = true;
    }

    protected void completed() {
        listener.onCompleted(stats);
    }

    public String getTaskName() {
        if (query == null) {
            return "Export";
        }
        // For example, "Export of shop.orders".
        return "Export of " + query.getDatabaseName() + "." + query.getCollectionName();
    }

    @Override
    public boolean hasStarted() {
        return started;
    }

    @Override
    public boolean isFinished() {
        return finished;
    }

    @Override
    public void cancel() {
        abort();
    }

    @Override
    public long getTotal() {
        // Stays at -2 until the documents are counted, and for good when reportProgress is false.
        return totalCount;
    }

    @Override
    public long getProcessed() {
        return exportedCount;
    }
}
