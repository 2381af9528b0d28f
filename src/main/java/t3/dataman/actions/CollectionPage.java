/*
 * A wizard page asking for a database and a collection or view on the connection's MongoClient.
 * Both combos are editable. The database list is read once when the page is built, and the
 * collection list is reloaded each time the database text changes. validate returns a message
 * until both trimmed names are non-empty, and the getters return those trimmed names. They need
 * createContent to have run first, since it makes the combos.
 */
package t3.dataman.actions;

import com.google.common.base.Strings;
import com.mongodb.MongoClient;
import com.mongodb.MongoException;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.pmw.tinylog.Logger;

import t3.utils.connman.Connection;
import t3.utils.gui.wizard.BaseWizardPage;
import t3.utils.settings.PropertyStore;
import t3.utils.swt.LayoutBuilder;
import t3.utils.swt.LayoutDataBuilder;

/**
 * A wizard page naming a database and a collection (or view) of the connection: chosen from its
 * lists, or typed for a new one.
 */
class CollectionPage extends BaseWizardPage {
    private final MongoClient client;
    private final String kind;
    private Combo databaseCombo;
    private Combo collectionCombo;

    /**
     * @param kind "Collection" or "View"
     */
    CollectionPage(String title, PropertyStore propertyStore, Connection connection, String kind) {
        super(title, propertyStore);
        // The client is taken once here and used for every list request this page makes.
        this.client = (MongoClient) connection.getClient();
        this.kind = kind;
    }

    @Override
    protected void createContent(Composite parent) {
        Composite area = new Composite(parent, SWT.NONE);
        area.setLayout(LayoutBuilder.fillDefaults().numColumns(2).spacing(8, 8).create());
        area.setLayoutData(LayoutDataBuilder.fillDefaults().grab(true, false).create());
        new Label(area, SWT.NONE).setText("Database:");
        databaseCombo = new Combo(area, SWT.DROP_DOWN);
        databaseCombo.setLayoutData(LayoutDataBuilder.fillDefaults().grab(true, false).create());
        new Label(area, SWT.NONE).setText(kind + ":");
        collectionCombo = new Combo(area, SWT.DROP_DOWN);
        collectionCombo.setLayoutData(LayoutDataBuilder.fillDefaults().grab(true, false).create());
        // A server error while listing leaves the database list empty, but a name can still be
        // typed.
        databaseCombo.setItems(names(() -> client.listDatabaseNames().into(new ArrayList<>())));
        // Only the collections of a listed database, so that typing a name asks nothing of the server.
        databaseCombo.addModifyListener(e -> collectionCombo.setItems(databaseCombo.indexOf(databaseCombo.getText()) < 0 ? new String[0]
                : names(() -> new ArrayList<>(client.getDB(databaseCombo.getText()).getCollectionNames()))));
    }

    private static String[] names(Supplier<List<String>> list) {
        try {
            // Names come back sorted. A MongoException is logged and gives an empty array, so the
            // page keeps working by typing.
            return list.get().stream().sorted().toArray(String[]::new);
        } catch (MongoException e) {
            Logger.warn(e, "Could not list the names");
            return new String[0];
        }
    }

    @Override
    public String validate() {
        // With kind "View" the message reads "Please enter a database and a view."; null means the
        // page is complete.
        if (Strings.isNullOrEmpty(getDatabaseName()) || Strings.isNullOrEmpty(getCollectionName())) {
            return "Please enter a database and a " + kind.toLowerCase() + ".";
        }
        return null;
    }

    public String getDatabaseName() {
        // Trimmed, so " shop " and "shop" name the same database.
        return databaseCombo.getText().trim();
    }

    public String getCollectionName() {
        return collectionCombo.getText().trim();
    }
}
