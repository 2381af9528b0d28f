/*
 * Writes the exported documents as SQL to a UTF-8 file: a comment header, then optional CREATE
 * SCHEMA, DROP TABLE and CREATE TABLE statements, then one INSERT per document. The table layout
 * comes from the SqlExportSpec and is built lazily by prepareStatements on the first row, so the
 * header appears only once a document is exported. exportRow converts each configured field to its
 * column's SQL type. Above each INSERT it writes a comment naming any value that became NULL. A
 * null statementBuilder means "not prepared"; openFile, dispose and a failed preparation all reset
 * it.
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
import java.util.ArrayList;
import java.util.List;

import org.pmw.tinylog.Logger;

import t3.sqlnosql.InsertStatement;
import t3.sqlnosql.StatementBuilder;
import t3.sqlnosql.ValueConverter;
import t3.sqlnosql.schema.Column;
import t3.sqlnosql.schema.SqlType;
import t3.sqlnosql.schema.SqlValue;
import t3.sqlnosql.schema.Table;
import t3.utils.AppCore;
import t3.utils.ValueUtils;
import t3.utils.connman.Connection;
import t3.utils.document.Document;
import t3.utils.document.Field;
import t3.utils.export.base.AbstractExporter;
import t3.utils.export.base.ExportException;
import t3.utils.export.base.ExportStatusListener;
import t3.utils.options.ColumnInfo;
import t3.utils.options.output.SqlExportSpec;
import t3.utils.query.BaseQuery;

public class SqlFileExporter extends AbstractExporter {

    /**
     * The string name of the export file.
     */
    protected final String filePath;
    /**
     * The file writer.
     */
    protected BufferedWriter writer = null;

    /**
     * Doubles as the prepared flag; prepareStatements does nothing while it is non-null.
     */
    protected StatementBuilder statementBuilder;
    private Table table;
    private InsertStatement statement;
    protected final SqlExportSpec exportSpec;
    private FileOutputStream fileStream;

    public SqlFileExporter(
            Connection source,
            BaseQuery query,
            boolean autoDeref,
            SqlExportSpec exportSpec,
            String filePath,
            ExportStatusListener statusListener) {

        super(source, query, autoDeref, statusListener);
        reportProgress = false;
        this.filePath = filePath;
        this.exportSpec = exportSpec;
    }

    protected boolean openFile() {
        try {
            // Unlike FileExporter, the path is not made absolute; a bare file name has no parent,
            // so no directory is created.
            final Path exportFilePath = Paths.get(filePath);
            final File exportFile = exportFilePath.toFile();
            if (exportFile.toPath().getParent() != null
                    && !exportFile.toPath().getParent().toFile().exists()) {
                exportFile.toPath().getParent().toFile().mkdirs();
            }
            fileStream = new FileOutputStream(exportFile);
            writer = new BufferedWriter(new OutputStreamWriter(fileStream, "UTF-8"));
            // Resetting this makes a reopened file get its header and DDL again on its first row.
            statementBuilder = null;
            return true;
        } catch (Throwable ex) {
            final String shortMsg = "[" + getTaskName() + "] :\nCouldn't open target file '" + filePath + "'";
            errorHandler.report(errorSource, new Exception(shortMsg, ex), false);
            hasFailed = true;
            return false;
        }
    }

    /**
     * Runs in full once per open file; it builds the table, writes the header and DDL, and keeps
     * one prepared INSERT for all rows.
     */
    private void prepareStatements() throws IOException {
        if (statementBuilder != null) {
            return;
        }
        try {
            statementBuilder = exportSpec.getDialect().createStatementBuilder();

            table = new Table(exportSpec.tableName);
            List<String> columnNames = new ArrayList<>();
            Column primaryKey = null;
            // The generated key becomes column 0 and shifts every field column by one, which
            // exportRow compensates for.
            if (exportSpec.addPrimaryKey) {
                primaryKey = table.addColumn("primary_key", SqlType.INT64);
                primaryKey.setAutoIncrement(true);
                primaryKey.setNullable(false);
            }
            for (Field field : exportSpec.fields) {
                ColumnInfo columnInfo = exportSpec.getColumnInfo(field);
                String colName = columnInfo.name;
                // Clashing column names get a numeric suffix starting at 2. For example, three
                // fields that all map to "name" become "name", "name_2" and "name_3", and a field
                // named "primary_key" becomes "primary_key_2" when the generated key exists.
                int count = 2;
                while (table.hasColumn(colName)) {
                    colName = columnInfo.name + "_" + count;
                    count++;
                }
                columnNames.add(colName);
                Column column = table.addColumn(colName, columnInfo.sqlType);
                // The _id field becomes the non-null primary key only when no generated key was
                // requested.
                if (field.getPath().equals("_id") && !exportSpec.addPrimaryKey) {
                    column.setNullable(false);
                    primaryKey = column;
                }
            }

            if (primaryKey != null) {
                table.setPrimaryKey(primaryKey.getName());
            }
            statementBuilder.setSchema(exportSpec.schemaName);
            statementBuilder.setTable(table);

            writer.write("/*\n");
            writer.write("    This file was automatically generated by " + AppCore.getName() + ".\n\n");
            String sourceText = "<selected documents>";
            // With a query the source is shown as the escaped database and collection names joined
            // by a dot; without one, the placeholder stays.
            if (query != null) {
                sourceText = ValueUtils.escape(query.getDatabaseName());
                sourceText += "." + ValueUtils.escape(query.getCollectionName());
            }
            if (sourceText.length() > 1) {
                sourceText = escapeComment(sourceText);
                writer.write("    MongoDB Source Collection: `" + sourceText + "`\n\n");
            }
            writer.write("    Warnings about type conversion issues are stored as comments above the\n");
            writer.write("    corresponding INSERT statement of each document.\n");
            writer.write("*/\n\n\n");

            // Written only when the dialect's builder returns a schema statement.
            if (statementBuilder.createSchemaStatement().isPresent()) {
                writer.write(statementBuilder.createSchemaStatement().get().toSqlString());
            }
            if (exportSpec.dropTable) {
                writer.write(statementBuilder.dropTableStatement(table.getName(), false).toSqlString());
            }
            if (exportSpec.createTable) {
                writer.write(statementBuilder.createTableStatement(table.getName()).toSqlString());
            }

            // Built once with the final, de-duplicated column names and bound again for each row.
            statement = statementBuilder.insertStatement(table.getName(), columnNames);
        }
        catch (Exception ex) {
            // Clearing all three lets the next exportRow call run the whole preparation again
            // instead of using a half-built table.
            statementBuilder = null;
            statement = null;
            table = null;
            throw ex;
        }
    }

    private String escapeComment(String name) {
        return name.replace("*/", "*\\/");
    }

    @Override
    public void run() {
        if (!openFile()) {
            return;
        }
        outputReady = true;
        super.run();
    }

    @Override
    protected void exportDocument(Document doc, DBObject bsonDoc) throws ExportException {
        exportRow(doc);
    }

    /**
     * Returns the configured field paths in spec order, one per data column.
     */
    protected String[] getHeaders() {
        return exportSpec.fields.stream().map(Field::getPath).toArray(String[]::new);
    }

    protected void exportRow(Document doc) throws ExportException {
        String shortMsg;
        try {
            final List<SqlValue> row = new ArrayList<>();
            final StringBuilder conversionWarnings = new StringBuilder();
            prepareStatements();
            for (int i = 0; i < exportSpec.fields.size(); i++) {
                // Relies on columns having been added in field order. With the generated key,
                // field 0 reads column 1.
                Column column = table.getColumn(i + (exportSpec.addPrimaryKey ? 1 : 0));
                // May be null when the document lacks the field; the converter then receives null.
                final Field mongoNode = doc.getFieldAtPath(exportSpec.fields.get(i).getPath());
                final SqlValue val = ValueConverter.convert(column.getType(), mongoNode);
                // A warning is recorded only when a non-null source value turns into NULL. Missing
                // or null fields become NULL silently.
                if (val.getValue() == null && mongoNode != null && mongoNode.getValue() != null) {
                    final String warn = " *     - Truncation to NULL while exporting field at '" + mongoNode.getPath()
                            + "' of MongoDB type '" + mongoNode.getTypeName() + "' to SQL column '"
                            + column.getName() + "' of type '"
                            + column.getType().toNativeSqlType(exportSpec.getDialect()) + "'!\n";
                    conversionWarnings.append(warn);
                }
                row.add(val);
            }
            if (conversionWarnings.length() > 0) {
                writer.write("/* CONVERSION WARNING!\n");
                writer.write(escapeComment(conversionWarnings.toString()));
                writer.write("*/\n");
            }
            writer.write(statement.bind(row).toSqlString());
        } catch (Exception ex) {
            // Any failure, including one in prepareStatements, stops this row with an
            // ExportException.
            shortMsg = "[" + getTaskName() + "] : \nCouldn't write to export file " + filePath;
            Logger.error(ex, shortMsg);
            throw new ExportException(shortMsg, ex, false);
        }
    }

    @Override
    protected void dispose() throws ExportException {
        // Clearing the prepared state means a later run builds a new header, table and statement.
        statementBuilder = null;
        statement = null;
        table = null;
        markFinished();
        try {
            if (writer != null) {
                // Closing the BufferedWriter flushes remaining SQL and also closes the underlying
                // file stream.
                writer.close();
            }
        } catch (IOException ex) {
            throw new ExportException("[" + getTaskName() + "] : \nCouldn't properly close export file " + filePath, ex, false);
        }
    }

}
