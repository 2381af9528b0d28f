/*
 * Creates a new view with the definition of an existing one. After validating the target page,
 * performFinish searches the source database's collection listing for the entry named on the
 * source page and requires its type to be view. It then turns that entry's options document into a
 * ViewDefinition and runs a ViewCopyWorker under a busy cursor. The worker's callback fills a
 * two-slot array that is checked after showWhile returns: an error keeps the wizard open, and a
 * message is shown before it closes.
 */
package t3.dataman.actions;

import com.google.common.base.Strings;
import com.mongodb.DBObject;
import com.mongodb.MongoClient;
import com.mongodb.MongoException;

import org.eclipse.swt.custom.BusyIndicator;

import t3.utils.connman.Connection;
import t3.utils.connman.ViewDefinition;
import t3.utils.data.DocumentConverter;
import t3.utils.export.ViewCopyWorker;
import t3.utils.gui.preferences.DialogHelper;
import t3.utils.gui.wizard.BaseWizard;
import t3.utils.settings.PropertyStore;

/**
 * Tools > Copy View...: creates a view with the definition of another.
 */
public class CopyViewWizard extends BaseWizard {
    private static final String TITLE = "Copy View";
    private final Connection connection;
    private final CollectionPage sourcePage;
    private final CollectionPage targetPage;

    public CopyViewWizard(Connection connection) {
        this.connection = connection;
        setWindowTitle(TITLE);
        PropertyStore store = getPropertyStore().getChild("copyView");
        sourcePage = new CollectionPage("Source view", store, connection, "View");
        targetPage = new CollectionPage("New view", store, connection, "View");
        addConfigPage(sourcePage);
        addConfigPage(targetPage);
    }

    /**
     * On the last page only.
     */
    @Override
    public boolean canFinish() {
        return getContainer().getCurrentPage() == targetPage;
    }

    @Override
    public boolean performFinish() {
        // Only the target is validated here. A null or empty result means valid; any other text is
        // shown as the error and Finish is refused.
        String invalid = targetPage.validate();
        if (!Strings.isNullOrEmpty(invalid)) {
            DialogHelper.showError(getShell(), TITLE, invalid);
            return false;
        }
        DBObject info = null;
        try {
            // The client is cast to MongoClient, and each entry of the listing is read as a
            // DBObject so its name, type and options can be fetched by key.
            for (DBObject each : ((MongoClient) connection.getClient()).getDatabase(sourcePage.getDatabaseName()).listCollections(DBObject.class)) {
                if (sourcePage.getCollectionName().equals(each.get("name"))) {
                    info = each;
                }
            }
        } catch (MongoException e) {
            // A server failure while listing ends the finish with an error dialog, and the wizard
            // stays open.
            DialogHelper.showError(getShell(), TITLE, "Couldn't read the view's definition.", e);
            return false;
        }
        // A missing entry and an entry of another type, such as a plain collection, both lead to
        // the same not-a-view message.
        if (info == null || !"view".equals(info.get("type"))) {
            DialogHelper.showError(getShell(), TITLE, sourcePage.getDatabaseName() + "." + sourcePage.getCollectionName() + " is not a view.");
            return false;
        }
        // For a view, the options of its listing entry hold viewOn and pipeline. That document is
        // converted with an empty base path and wrapped as the definition.
        ViewDefinition definition = new ViewDefinition(DocumentConverter.toDocument((DBObject) info.get("options"), ""));
        ViewCopyWorker worker = new ViewCopyWorker(connection, definition, targetPage.getDatabaseName(), targetPage.getCollectionName());
        // Slot 0 receives the error and slot 1 the message. An array is used because a lambda may
        // only capture effectively final locals, but it can still write into their elements.
        Object[] outcome = new Object[2];
        worker.setCallback((error, message) -> {
            outcome[0] = error;
            outcome[1] = message;
        });
        // showWhile runs the worker on this UI thread and returns once its run ends, so outcome is
        // only inspected afterwards.
        BusyIndicator.showWhile(getShell().getDisplay(), worker);
        if (outcome[0] != null) {
            DialogHelper.showError(getShell(), TITLE, "The view was not copied.", (Throwable) outcome[0]);
            return false;
        }
        // With no error, slot 1 is cast to String and shown as the success text.
        DialogHelper.openInformation(getShell(), TITLE, (String) outcome[1]);
        return true;
    }
}
