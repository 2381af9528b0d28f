/*
 * Writes the documents of an export to a CSV file. run opens the file through openOutput, which
 * writes a header made of the configured field paths. exportDocument then writes one row per
 * document, resolving the same paths with getFieldAtPath and converting each field to text, so the
 * columns follow format.fields. The writer is shared between openOutput, writeLine and dispose,
 * and dispose closes it.
 */
package t3.utils.export;

import com.mongodb.DBObject;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.stream.Collectors;

import org.pmw.tinylog.Logger;

import t3.sqlnosql.ValueConverter;
import t3.sqlnosql.schema.SqlType;
import t3.utils.connman.Connection;
import t3.utils.document.Document;
import t3.utils.export.base.AbstractExporter;
import t3.utils.export.base.ExportException;
import t3.utils.export.base.ExportStatusListener;
import t3.utils.query.BaseQuery;
import t3.utils.settings.export.ExportFormatOptions;

/**
 * Exports documents to a CSV file (UTF-8): a header line with the field paths, then a line per
 * document with the value at each path, empty where the document has none. Values holding a
 * comma, a quote or a line break are quoted, quotes doubled.
 */
public class TextFileExporter extends AbstractExporter {

    protected final String filePath;
    protected final ExportFormatOptions format;
    protected BufferedWriter writer = null;

    public TextFileExporter(Connection source, BaseQuery query, boolean autoDeref, ExportFormatOptions format,
                            String filePath, ExportStatusListener statusListener) {
        super(source, query, autoDeref, statusListener);
        this.filePath = filePath;
        this.format = format;
        reportProgress = false;
    }

    @Override
    public void run() {
        // On failure openOutput has already reported the error, so run stops before outputReady is
        // set and before the base run.
        if (!openOutput(getOutputFile())) {
            return;
        }
        outputReady = true;
        super.run();
    }

    protected File getOutputFile() {
        // A relative path is resolved against the working directory, so the parent directories
        // created later have a full path.
        return new File(filePath).getAbsoluteFile();
    }

    /**
     * Opens the file, creating missing parent directories, and writes the header line.
     */
    protected boolean openOutput(File file) {
        try {
            // If the directories can't be made, the FileOutputStream constructor throws and the
            // catch below reports it.
            if (file.getParentFile() != null) {
                file.getParentFile().mkdirs();
            }
            writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8));
            // The header is the path strings themselves, passed through csvValue like any cell.
            writeLine(format.fields);
            return true;
        } catch (Throwable ex) {
            final String shortMsg = "[" + getTaskName() + "] : \nCouldn't open target file '" + filePath + "'";
            errorHandler.report(errorSource, new Exception(shortMsg, ex), false);
            hasFailed = true;
            Logger.warn(ex, shortMsg);
            return false;
        }
    }

    @Override
    protected void exportDocument(Document doc, DBObject bsonDoc) {
        try {
            // One cell per configured path, in header order, so each value lines up with its
            // column.
            writeLine(format.fields.stream()
                    .map(path -> (String) ValueConverter.convert(SqlType.TEXT, doc.getFieldAtPath(path)).getValue())
                    .collect(Collectors.toList()));
        } catch (IOException ex) {
            final String shortMsg = "[" + getTaskName() + "] : \nCouldn't write to export file " + filePath;
            Logger.error(ex, shortMsg);
            // An I/O error on a row ends the export with an ExportException.
            throw new ExportException(shortMsg, ex, false);
        }
    }

    private void writeLine(List<String> values) throws IOException {
        // Cells are escaped and joined by commas, e.g. ["a", "x,y", null] becomes a,"x,y",
        // followed by the platform line separator.
        writer.write(values.stream().map(TextFileExporter::csvValue).collect(Collectors.joining(",")));
        writer.newLine();
    }

    /**
     * Only values with a comma, quote, CR or LF are quoted, e.g. say "hi" becomes "say ""hi""",
     * and a null value becomes an empty cell.
     */
    private static String csvValue(String value) {
        if (value == null) {
            return "";
        }
        if (value.contains(",") || value.contains("\"") || value.contains("\n") || value.contains("\r")) {
            return "\"" + value.replace("\"", "\"\"") + "\"";
        }
        return value;
    }

    @Override
    protected void dispose() {
        // markFinished runs first, so the task is marked finished even when closing then throws.
        markFinished();
        try {
            // The writer is null when openOutput failed before creating it.
            if (writer != null) {
                writer.close();
            }
        } catch (IOException ex) {
            throw new ExportException("[" + getTaskName() + "] : \nCouldn't properly close export file " + filePath, ex, false);
        }
    }
}
