/*
 * Imports a JSON file into a collection through three pages: the file to open, the target
 * collection and an import mode, all sharing the import child property store. Finish is allowed on
 * the mode page only. performFinish opens the file as a JsonFileSource, showing an error and
 * keeping the wizard open if that fails. It then runs a CollectionImporter under a TaskRunner
 * progress dialog.
 */
package t3.dataman.actions;

import com.mongodb.MongoClient;

import java.io.IOException;
import java.nio.file.Paths;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.FileDialog;

import t3.utils.connman.Connection;
import t3.utils.export.CollectionImporter;
import t3.utils.export.JsonFileSource;
import t3.utils.gui.preferences.DialogHelper;
import t3.utils.gui.wizard.BaseWizard;
import t3.utils.gui.wizard.FileTargetPage;
import t3.utils.options.ImportMode;
import t3.utils.settings.PropertyStore;

/**
 * Tools > Import...: reads a JSON file into a collection.
 */
public class ImportWizard extends BaseWizard {
    private final Connection connection;
    private final FileTargetPage filePage;
    private final CollectionPage targetPage;
    private final ChoicePage modePage;

    public ImportWizard(Connection connection) {
        this.connection = connection;
        setWindowTitle("Import Documents");
        PropertyStore store = getPropertyStore().getChild("import");
        filePage = new FileTargetPage("JSON file", store) {
            @Override
            protected String suggestPath() {
                // SWT.OPEN lets the user pick an existing file to read. open returns null when the
                // user cancels.
                FileDialog dialog = new FileDialog(getShell(), SWT.OPEN);
                dialog.setFilterExtensions(new String[] {"*.json", "*.*"});
                return dialog.open();
            }

            @Override
            protected String checkTarget(String path) {
                return validatePath(path, false, true);
            }

            @Override
            protected String getHintText() {
                return "The JSON file to import: one document per line, or an array of documents.";
            }
        };
        targetPage = new CollectionPage("Target collection", store, connection, "Collection");
        modePage = ChoicePage.importModes(store);
        addConfigPage(filePage);
        addConfigPage(targetPage);
        addConfigPage(modePage);
    }

    /**
     * On the last page only.
     */
    @Override
    public boolean canFinish() {
        // The file and target pages cannot finish, so all three pages are visited before
        // performFinish runs.
        return getContainer().getCurrentPage() == modePage;
    }

    @Override
    public boolean performFinish() {
        JsonFileSource source;
        try {
            // The source is opened before any import work so an unreadable path fails early.
            // RuntimeException is caught too, which covers the InvalidPathException that Paths.get
            // throws for a malformed path.
            source = new JsonFileSource(Paths.get(filePage.getTargetPath()));
        } catch (IOException | RuntimeException e) {
            DialogHelper.showError(getShell(), "Import Documents", "Couldn't read " + filePage.getTargetPath(), e);
            return false;
        }
        TaskRunner runner = new TaskRunner("Import Documents");
        // The client is cast to MongoClient here, while the copy wizard passes the Connection
        // itself to its importer.
        CollectionImporter importer = new CollectionImporter((MongoClient) connection.getClient(), targetPage.getDatabaseName(),
                targetPage.getCollectionName(), (ImportMode) modePage.getSelectedValue(), source, runner);
        // run blocks until the import ends and reports errors in its own dialog, so true is
        // returned either way and the wizard closes.
        runner.run(getShell(), importer, "%d documents imported into " + targetPage.getDatabaseName() + "."
                + targetPage.getCollectionName() + ".");
        return true;
    }
}
