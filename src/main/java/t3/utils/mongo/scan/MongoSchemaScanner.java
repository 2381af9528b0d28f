/*
 * Starts MongoDB schema scans on a new background thread per call. A one-shot scan reads at most
 * scanSize documents in descending _id order and gives them to a ScanResultListener, which builds
 * the schema when the retrieval ends. A live scan reads without a limit through a
 * LiveDocumentRetriever that merges into a fresh schema as documents arrive. Both reset
 * scanComplete, which their listeners set when done, and both overwrite the stored thread and
 * retriever, so cancel reaches only the most recent scan.
 */
package t3.utils.mongo.scan;

import com.mongodb.BasicDBObject;

import java.util.Collection;

import t3.utils.NamedThread;
import t3.utils.connman.Connection;
import t3.utils.document.CustomDocument;
import t3.utils.mongo.retriever.DocumentRetriever;
import t3.utils.query.FindQuery;
import t3.utils.schema.LiveSchemaScanListener;
import t3.utils.schema.SchemaScanListener;
import t3.utils.schema.SchemaScanner;

public class MongoSchemaScanner extends SchemaScanner
{
    protected Thread scanThread = null;
    protected DocumentRetriever documentRetriever = null;

    @Override
    public void scan(final Connection connection, final String database, final String collection, int scanSize, final boolean addSamples, final SchemaScanListener callback)
    {
        // A null connection makes scan return without starting a thread or calling the callback,
        // and scanComplete keeps its previous value.
        if (connection == null) return;
        scanComplete = false;

        // Sorting _id descending means the scanSize limit keeps the documents with the highest
        // ids.
        final BasicDBObject sort = new BasicDBObject("_id", -1);
        final FindQuery query = new FindQuery(connection, database, collection).sort(sort).limit(scanSize);
        documentRetriever = new DocumentRetriever(connection, query, false, new ScanResultListener(this, addSamples, database, collection, callback));
        scanThread = new NamedThread(documentRetriever, "SchemaScannerMongoDB::readAndScanDocuments");
        scanThread.start();
    }

    @Override
    public void liveScan(final Connection connection, final String database, final String collection, final boolean addSamples, final LiveSchemaScanListener liveCallback, final Collection startDocuments, int startRetries)
    {
        scanComplete = false;
        final CustomDocument schema = new CustomDocument();
        final BasicDBObject sort = new BasicDBObject("_id", -1);
        // Unlike scan, no limit is set, so the live scan reads as far as the retriever goes until
        // it is stopped.
        final FindQuery query = new FindQuery(connection, database, collection).sort(sort);
        documentRetriever = new LiveDocumentRetriever(this, connection, query, false, new LiveScanResultListener(this, liveCallback), liveCallback, schema, addSamples, startDocuments, startRetries);
        documentRetriever.setKeepOpen(false);
        scanThread = new NamedThread(documentRetriever, "SchemaScannerMongoDB::LiveReadAndScanDocuments");
        scanThread.start();
    }

    @Override
    public void cancel()
    {
        // The thread is interrupted first so that a blocking wait is woken, and then the retriever
        // itself is cancelled. An exception from interrupt, such as a SecurityException, is
        // ignored so that the cancel still runs.
        if (scanThread != null) {
            try {
                scanThread.interrupt();
            } catch (Exception e) {
            }
        }

        if (documentRetriever != null) {
            documentRetriever.cancel();
        }
    }
}
