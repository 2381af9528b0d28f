package t3.utils.export;

import org.pmw.tinylog.Logger;

import t3.utils.connman.Connection;
import t3.utils.options.ConnectionOptions;
import t3.utils.export.base.ExportStatusListener;
import t3.utils.options.ImportMode;
import t3.utils.query.FindQuery;

/**
 * Imports the documents of a collection read from a source connection.
 *
 */
public class SourceCollectionImporter extends DocumentImporter {

    protected final Connection sourceConnection;
    public SourceCollectionImporter(Connection destination, String destinationDbName, String destinationCollname,
                                    Connection source, String sourceDbName, String sourceCollname,
                                    boolean useNewProcessor, ImportMode mode, ConnectionOptions overrides,
                                    ExportStatusListener statusListener) {
        // Reads the whole source collection through a find query and writes it to the destination.
        super(source, new FindQuery(source, sourceDbName, sourceCollname), destination, destinationDbName, destinationCollname,
                useNewProcessor, false, mode, overrides, statusListener);
        this.sourceConnection = source;
        // Progress and summary reports are turned off for collection-to-collection copies.
        reportProgress = false;
        reportSummary = false;
    }

    @Override
    protected void dispose() {
        markFinished();
        Logger.debug("DocumentImporterFromCollection: closing source collection");
        // Releases only the source connection; the destination is not released here.
        if (connectionManager != null) {
            connectionManager.releaseConnection(sourceConnection);
        }
    }

}
