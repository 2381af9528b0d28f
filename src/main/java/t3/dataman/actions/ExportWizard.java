/*
 * Exports a results panel's documents as JSON, CSV or SQL, to a file or the clipboard, through
 * three pages: format, target and file. The target page disables Clipboard for CSV, and
 * getNextPage and canFinish end the wizard on the target page when Clipboard is chosen.
 * performFinish converts the documents the panel has already read; if there are none, it pulls up
 * to a page of them from the remaining cursor. It then collects their leaf fields as the CSV or
 * SQL columns and builds one of five workers, each of which also gets the cursor for the rest. A
 * TaskRunner runs the worker and reports the count.
 */
package t3.dataman.actions;

import com.mongodb.Cursor;
import com.mongodb.DBObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Shell;

import t3.utils.AppCore;
import t3.utils.Feature;
import t3.utils.data.DocumentConverter;
import t3.utils.docsview.DocumentsPanel;
import t3.utils.document.ArrayField;
import t3.utils.document.ContainerField;
import t3.utils.document.CustomDocument;
import t3.utils.document.Field;
import t3.utils.document.FieldType;
import t3.utils.export.CsvFileExportWorker;
import t3.utils.export.JsonClipboardExportWorker;
import t3.utils.export.JsonFileExportWorker;
import t3.utils.export.SqlClipboardExportWorker;
import t3.utils.export.SqlFileExportWorker;
import t3.utils.export.base.AbstractExporter;
import t3.utils.gui.RadioOption;
import t3.utils.gui.wizard.BaseWizard;
import t3.utils.gui.wizard.FileTargetPage;
import t3.utils.options.JsonOptions;
import t3.utils.options.output.EncodingProfile;
import t3.utils.options.output.SqlExportSpec;
import t3.utils.settings.PropertyStore;
import t3.utils.settings.WindowStateRegistry;
import t3.utils.settings.export.ExportFormatOptions;

/**
 * File > Export...: exports the documents of a results tab, those read so far and the rest of
 * its cursor, as JSON (a document per line), CSV or SQL, to a file or the clipboard. The columns
 * of CSV and SQL are the fields of the documents read so far, or of a first page of them.
 */
public class ExportWizard extends BaseWizard {
    /**
     * Choice values are compared with == everywhere below, so the pages must hand back these very
     * String instances, not equal copies.
     */
    static final String JSON = "JSON";
    static final String CSV = "CSV";
    static final String SQL = "SQL";
    static final String FILE = "File";
    static final String CLIPBOARD = "Clipboard";

    private final DocumentsPanel panel;
    private final ChoicePage formatPage;
    private final ChoicePage targetPage;
    private final FileTargetPage filePage;

    public ExportWizard(DocumentsPanel panel) {
        this.panel = panel;
        setWindowTitle("Export Documents");
        PropertyStore store = getPropertyStore().getChild("export");
        formatPage = new ChoicePage("Export format", store, Arrays.asList(
                new RadioOption("JSON", "Each document as extended JSON on a line of its own.", JSON),
                new RadioOption("CSV", "A line per document, a column per field, under a header line with the field paths.", CSV),
                new RadioOption("SQL", "A PostgreSQL script: CREATE TABLE, then an INSERT per document.", SQL)),
                JSON);
        targetPage = new ChoicePage("Export target", store, Arrays.asList(
                new RadioOption("File", "Write the documents to a file.", FILE),
                new RadioOption("Clipboard", "Copy the documents to the clipboard (JSON and SQL).", CLIPBOARD)),
                FILE) {
            @Override
            public void refresh() {
                // CSV goes to a file only.
                boolean csv = formatPage.getSelectedValue() == CSV;
                // options and selectValue come from ChoicePage. Only the button whose value is
                // CLIPBOARD is toggled, and it is enabled again when JSON or SQL is chosen.
                options.stream().filter(option -> option.getValue() == CLIPBOARD).forEach(option -> option.getButton().setEnabled(!csv));
                if (csv) {
                    // Forcing FILE undoes a Clipboard choice made before CSV was picked, so Next
                    // leads on to the file page.
                    selectValue(FILE);
                }
                super.refresh();
            }
        };
        filePage = new FileTargetPage("Export file", store) {
            @Override
            protected String suggestPath() {
                FileDialog dialog = new FileDialog(getShell(), SWT.SAVE);
                // The filter follows the chosen format. For JSON it is *.json, and the suggested
                // name is the query's collection name plus the filter without its star, e.g.
                // orders.json.
                String extension = "*." + ((String) formatPage.getSelectedValue()).toLowerCase();
                dialog.setFilterExtensions(new String[] {extension, "*.*"});
                dialog.setFileName(panel.getQueryCollection().getQuery().getCollectionName() + extension.substring(1));
                // With overwrite on, the dialog asks before replacing an existing file. open
                // returns null when the user cancels.
                dialog.setOverwrite(true);
                return dialog.open();
            }

            @Override
            protected String checkTarget(String path) {
                return validatePath(path, true, false);
            }

            @Override
            protected String getHintText() {
                return "The file to write the documents of " + panel.getQueryCollection().getName() + " to, as "
                        + formatPage.getSelectedValue() + ".";
            }
        };
        addConfigPage(formatPage);
        addConfigPage(targetPage);
        addConfigPage(filePage);
    }

    private boolean toClipboard() {
        return targetPage.getSelectedValue() == CLIPBOARD;
    }

    @Override
    public IWizardPage getNextPage(IWizardPage page) {
        // Returning null means there is no page after the target page when Clipboard is chosen, so
        // Next is disabled and the file page is skipped.
        if (page == targetPage && toClipboard()) {
            return null;
        }
        return super.getNextPage(page);
    }

    @Override
    public boolean canFinish() {
        IWizardPage current = getContainer().getCurrentPage();
        // Finish is allowed on the file page, or on the target page when Clipboard ends the wizard
        // there, and never on the format page.
        return current == filePage || (current == targetPage && toClipboard());
    }

    @Override
    public boolean performFinish() {
        Object format = formatPage.getSelectedValue();
        boolean clipboard = toClipboard();
        // SQL export is gated by a feature check before any document is read. A refusal keeps the
        // wizard open.
        if (format == SQL && !AppCore.checkFeatureAccess(getShell(), Feature.SQL_EXPORT, false)) {
            return false;
        }
        // A file export needs the file page's own check to pass. For the clipboard this check is
        // skipped, and the path read next goes unused.
        if (!clipboard && !filePage.canGoNext()) {
            return false;
        }
        String path = filePage.getTargetPath();
        Shell shell = panel.getShell();
        List<CustomDocument> documents = new ArrayList<>();
        for (DBObject object : panel.getReadDocuments()) {
            documents.add(DocumentConverter.toDocument(object, ""));
        }
        Cursor cursor = panel.getRemainingCursor();
        // Documents are pulled from the cursor only when the panel has read none. next() consumes
        // them, so the cursor resumes after the sample. Example: with a page size of 50 and 120
        // documents left, 50 are listed and the cursor still holds 70.
        if (documents.isEmpty() && cursor != null) {
            int pageSize = WindowStateRegistry.getInstance().getInitialPageSize();
            while (documents.size() < pageSize && cursor.hasNext()) {
                documents.add(DocumentConverter.toDocument(cursor.next(), ""));
            }
        }
        // A LinkedHashMap keeps the columns in the order their paths are first met across the
        // documents.
        Map<String, Field> fields = new LinkedHashMap<>();
        documents.forEach(document -> collectFields(document, fields));

        TaskRunner runner = new TaskRunner("Export Documents");
        AbstractExporter worker;
        if (format == JSON) {
            worker = clipboard
                    ? new JsonClipboardExportWorker(documents, cursor, new JsonOptions(), new EncodingProfile(), shell, runner)
                    : new JsonFileExportWorker(documents, cursor, path, new JsonOptions(), new EncodingProfile(), runner);
        } else if (format == CSV) {
            ExportFormatOptions options = new ExportFormatOptions();
            // CSV takes only the column paths, whereas SQL below takes the Field objects
            // themselves, whose types were settled by collectFields.
            options.fields.addAll(fields.keySet());
            worker = new CsvFileExportWorker(documents, cursor, path, options, runner);
        } else {
            SqlExportSpec spec = new SqlExportSpec();
            spec.fields.addAll(fields.values());
            // The SQL table is named after the query's collection.
            spec.tableName = panel.getQueryCollection().getQuery().getCollectionName();
            worker = clipboard
                    ? new SqlClipboardExportWorker(documents, cursor, spec, shell, runner)
                    : new SqlFileExportWorker(documents, cursor, path, spec, runner);
        }
        // The runner fills %d with the processed count minus skipped documents.
        runner.run(getShell(), worker, clipboard ? "%d documents copied to the clipboard." : "%d documents exported to " + path + ".");
        return true;
    }

    /**
     * The leaf fields by path, embedded documents opened up; an array is one field. A field's type
     * is that of its first value other than null.
     */
    private static void collectFields(ContainerField container, Map<String, Field> fields) {
        // Recurses only into embedded documents that have fields. Arrays and empty embedded
        // documents each stay one column. Example: {a: {b: 1, c: null}, d: [1], e: {}} yields a.b,
        // a.c, d and e.
        for (Field field : container.getFields()) {
            if (field instanceof ContainerField && !(field instanceof ArrayField) && !((ContainerField) field).getFields().isEmpty()) {
                collectFields((ContainerField) field, fields);
            } else if (!fields.containsKey(field.getPath()) || fields.get(field.getPath()).getType() == FieldType.NULL) {
                fields.put(field.getPath(), field);
            }
        }
    }
}
