/*
 * Ends a one-shot schema scan when its retriever reports back. It builds a schema from all
 * documents in the retrieval result, names it after the database and collection, and hands it to
 * the scan callback. Finish, cancel and error share this one path and differ only in the cancelled
 * flag passed along.
 */
package t3.utils.mongo.scan;

import t3.utils.RetrievalResult;
import t3.utils.document.CustomDocument;
import t3.utils.mongo.retriever.DocumentRetrieverListener;
import t3.utils.schema.SchemaScanListener;
import t3.utils.schema.SchemaScanner;

class ScanResultListener implements DocumentRetrieverListener
{
    /**
     * Passed to buildSchema as its sample switch. The scanner fills it from its addSamples
     * argument.
     */
    final boolean sampleMode;
    final String dbName;
    final String collectionName;
    final SchemaScanListener scanCallback;
    final MongoSchemaScanner owner;

    ScanResultListener(MongoSchemaScanner owner, final boolean sampleMode, final String dbName, final String collectionName, final SchemaScanListener scanCallback) {
        this.owner = owner;
        this.sampleMode = sampleMode;
        this.dbName = dbName;
        this.collectionName = collectionName;
        this.scanCallback = scanCallback;
    }

    @Override
    public void onFinished(RetrievalResult result)
    {
        finishScan(result, false);
    }

    @Override
    public void onCancelled(RetrievalResult result)
    {
        finishScan(result, true);
    }

    @Override
    public void onError(RetrievalResult result, Throwable ex, boolean confirmed)
    {
        finishScan(result, true);
    }

    /**
     * cancelled is true for cancelled or failed retrievals and false for a normal finish. The schema is
     * still built from whatever documents were read and is named like "shop.orders".
     */
    private void finishScan(RetrievalResult result, boolean cancelled)
    {
        // Set before the schema is built, so the scanner is marked complete even if building or
        // the callback throws.
        owner.scanComplete = true;
        final CustomDocument schema = SchemaScanner.buildSchema(result.getDocumentSet().getDocuments(), sampleMode);
        schema.setName(dbName + "." + collectionName);
        scanCallback.schemaScanDone(schema, cancelled);
    }
}
