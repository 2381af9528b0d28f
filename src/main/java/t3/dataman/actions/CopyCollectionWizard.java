/*
 * Copies the documents of one collection into another over the same connection. Three config pages
 * collect the source, the target and an import mode, all sharing one child property store.
 * Finishing hands their values to a SourceCollectionImporter, which a TaskRunner runs under a
 * progress dialog.
 */
package t3.dataman.actions;

import t3.utils.connman.Connection;
import t3.utils.export.SourceCollectionImporter;
import t3.utils.gui.wizard.BaseWizard;
import t3.utils.options.ConnectionOptions;
import t3.utils.options.ImportMode;
import t3.utils.settings.PropertyStore;

/**
 * Tools > Copy Collection...: copies the documents of one collection into another.
 */
public class CopyCollectionWizard extends BaseWizard {
    private final Connection connection;
    private final CollectionPage sourcePage;
    private final CollectionPage targetPage;
    private final ChoicePage modePage;

    public CopyCollectionWizard(Connection connection) {
        this.connection = connection;
        setWindowTitle("Copy Collection");
        // The child name keeps this wizard's page settings apart from those of the other wizards,
        // which use their own child names.
        PropertyStore store = getPropertyStore().getChild("copyCollection");
        sourcePage = new CollectionPage("Source collection", store, connection, "Collection");
        targetPage = new CollectionPage("Target collection", store, connection, "Collection");
        modePage = ChoicePage.importModes(store);
        addConfigPage(sourcePage);
        addConfigPage(targetPage);
        addConfigPage(modePage);
    }

    /**
     * On the last page only.
     */
    @Override
    public boolean canFinish() {
        // Finish stays disabled on the source and target pages, so performFinish only runs once
        // the mode page has been reached.
        return getContainer().getCurrentPage() == modePage;
    }

    @Override
    public boolean performFinish() {
        TaskRunner runner = new TaskRunner("Copy Collection");
        // The same connection is passed twice, target first and then source. The runner is passed
        // as well, because it implements the listener interfaces whose callbacks count skips and
        // keep the first error for its closing message.
        SourceCollectionImporter importer = new SourceCollectionImporter(connection, targetPage.getDatabaseName(),
                targetPage.getCollectionName(), connection, sourcePage.getDatabaseName(), sourcePage.getCollectionName(),
                true, (ImportMode) modePage.getSelectedValue(), new ConnectionOptions(), runner);
        // run blocks until the copy ends and its own dialogs report the outcome, so true is
        // returned and the wizard closes even when the copy failed.
        runner.run(getShell(), importer, "%d documents copied to " + targetPage.getDatabaseName() + "."
                + targetPage.getCollectionName() + ".");
        return true;
    }
}
