/*
 * Writes the exported documents as formatted text to a UTF-8 file. run opens the file first and
 * only then marks output ready and starts the inherited run, so a file that cannot be opened ends
 * the task before that run begins. As in ClipboardExporter, the class is its own TextOutput: the
 * FormattedWriter calls write and newLine, which go straight to the file writer. dispose flushes
 * the adapter and closes the file.
 */
package t3.utils.export;

import com.mongodb.DBObject;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.pmw.tinylog.Logger;

import t3.utils.DocumentSerializer;
import t3.utils.SerializedDocument;
import t3.utils.connman.Connection;
import t3.utils.document.Document;
import t3.utils.export.base.AbstractExporter;
import t3.utils.export.base.ExportException;
import t3.utils.export.base.ExportStatusListener;
import t3.utils.options.JsonOptions;
import t3.utils.options.output.EncodingProfile;
import t3.utils.options.output.FormattedWriter;
import t3.utils.options.output.TextOutput;
import t3.utils.query.BaseQuery;

/**
 * Exports documents to a file.
 */
public class FileExporter extends AbstractExporter implements TextOutput {

    /**
     * The string name of the export file.
     */
    protected final String filePath;
    /**
     * The file writer.
     */
    protected BufferedWriter writer = null;
    /**
     * Built once from the JSON options and used to serialize every document.
     */
    protected final DocumentSerializer converter;
    /**
     * Wraps this exporter as its TextOutput, so formatted text ends up in writer.
     */
    private final FormattedWriter outputAdapter;

    /**
     * Constructor.
     *
     * @param query          the active query
     * @param destFile       the string path to the destination file
     * @param jsonOptions    describes how to format JSON data
     */
    public FileExporter(Connection source, BaseQuery query, String destFile,
                        JsonOptions jsonOptions, boolean autoDeref, EncodingProfile encodingProfile,
                        ExportStatusListener statusListener) {
        super(source, query, autoDeref, statusListener);

        this.filePath = destFile;
        reportProgress = false;

        this.converter = serializerFactory.create(jsonOptions);
        this.outputAdapter = new FormattedWriter(encodingProfile, this);
    }

    @Override
    public void run() {
        if (!openFile()) {
            return;
        }
        // Set only once the writer exists, so output is never marked ready without an open file.
        outputReady = true;
        super.run();
    }

    protected boolean openFile() {
        try {
            // A relative path is resolved against the JVM's working directory before anything is
            // created.
            final Path exportFilePath = Paths.get(filePath).toAbsolutePath();
            final File exportFile = exportFilePath.toFile();
            // Missing parent directories are created. The result of mkdirs is not checked, so a
            // failure shows up when the stream is opened below.
            if (null != exportFile.toPath().getParent()) {
                exportFile.toPath().getParent().toFile().mkdirs();
            }
            // FileOutputStream truncates an existing file, and the text is always encoded as
            // UTF-8, whatever the platform default.
            writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(exportFile), "UTF-8"));
            Logger.debug("Successfully created/opened {0}", exportFile.toPath().toAbsolutePath());
            return true;
        } catch (Throwable ex) {
            final String shortMsg = "[" + getTaskName() + "] : \nCouldn't open target file '" + filePath + "'";
            errorHandler.report(errorSource, new Exception(shortMsg, ex), false);
            // Any failure while opening is reported through the error handler and marks the task
            // failed; the false return stops run before export.
            hasFailed = true;
            Logger.warn(ex, shortMsg);
            return false;
        }
    }

    public void write(String str) throws IOException {
        writer.write(str);
    }

    /**
     * BufferedWriter.newLine writes the platform line separator.
     */
    public void newLine() throws IOException {
        writer.newLine();
    }

    /**
     * Only IOException is wrapped into an ExportException; runtime exceptions from the serializer
     * propagate unchanged.
     */
    @Override
    protected void exportDocument(Document doc, DBObject bsonDoc) {
        String shortMsg = null;
        try {
            final SerializedDocument obj = converter.serialize(doc);
            outputAdapter.writeDocument(obj);
        } catch (IOException ex) {
            shortMsg = "[" + getTaskName() + "] : \nCouldn't write to export file " + filePath;
            Logger.error(ex, shortMsg);
            throw new ExportException(shortMsg, ex, false);
        }
    }

    @Override
    protected void dispose() throws ExportException {
        markFinished();
        try {
            // writer stays null when openFile failed, and then there is nothing to flush or close.
            if (writer != null) {
                // The adapter may still hold pending output, so it is flushed before the writer is
                // closed, which happens even when the flush fails.
                try {
                    outputAdapter.flush();
                } finally {
                    writer.close();
                }
            }
        } catch (IOException ex) {
            throw new ExportException("[" + getTaskName() + "] : \nCouldn't properly close export file " + filePath, ex, false);
        }
    }

}
