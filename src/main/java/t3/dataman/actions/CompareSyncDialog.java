/*
 * Asks for a source collection on the window's connection and a target collection on that
 * connection or on one picked with Other Connection. On OK it reads both sides and pairs their
 * documents by _id into SyncRows before closing. Both sides are built by createSide, whose
 * listeners get their connection through a supplier, so the target lists follow a change of
 * connection. The dialog owns any second target connection. It closes that connection when the
 * target is switched again or the dialog is cancelled, and on OK hands it to the caller through
 * getTargetConnection. matchRows is static and can be called on its own.
 */
package t3.dataman.actions;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.function.Supplier;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.BusyIndicator;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.pmw.tinylog.Logger;

import com.mongodb.BasicDBObject;
import com.mongodb.DBCursor;
import com.mongodb.DBObject;
import com.mongodb.MongoClient;

import t3.sync.config.CollectionInfo;
import t3.sync.ui.model.SyncRow;
import t3.utils.connman.Connection;
import t3.utils.connman.MongoConnectionManagerWindow;
import t3.utils.document.DiffState;
import t3.utils.gui.preferences.DialogHelper;
import t3.utils.json.ParseException;
import t3.utils.mongo.DocumentHelper;
import t3.utils.shell.json.parser.JsonParser;
import t3.utils.swt.LayoutBuilder;
import t3.utils.swt.LayoutDataBuilder;

/**
 * Asks for the source and the target collection of a comparison, the source on the window's
 * connection, the target on it or on a second connection, and matches their documents by _id into
 * the rows the comparison shows.
 */
public class CompareSyncDialog extends Dialog {
    private final Connection connection;
    /**
     * Starts as the same object as connection. The identity test against connection is what tells
     * whether the dialog opened a second one.
     */
    private Connection targetConnection;
    private Combo sourceDatabase;
    private Combo sourceCollection;
    private Combo targetDatabase;
    private Combo targetCollection;
    private CollectionInfo sourceInfo;
    private CollectionInfo targetInfo;
    /**
     * Null until OK succeeds.
     */
    private List<SyncRow> rows;

    public CompareSyncDialog(Shell parentShell, Connection connection) {
        super(parentShell);
        this.connection = connection;
        this.targetConnection = connection;
    }

    @Override
    protected void configureShell(Shell shell) {
        super.configureShell(shell);
        shell.setText("Compare & Sync");
    }

    @Override
    protected Control createDialogArea(Composite parent) {
        Composite area = (Composite) super.createDialogArea(parent);
        area.setLayout(LayoutBuilder.grid().numColumns(2).equalWidth(true).create());
        Combo[] source = createSide(area, "Source", () -> connection);
        sourceDatabase = source[0];
        sourceCollection = source[1];
        // The target supplier reads the field when an event fires, so after another connection is
        // chosen, the collections are listed from it.
        Combo[] target = createSide(area, "Target", () -> targetConnection);
        targetDatabase = target[0];
        targetCollection = target[1];
        // target[0].getParent() is the target group, so the button sits inside it, spanning both
        // columns.
        Button otherConnection = new Button(target[0].getParent(), SWT.PUSH);
        otherConnection.setText("Other &Connection...");
        otherConnection.setLayoutData(LayoutDataBuilder.fillDefaults().span(2, 1).create());
        otherConnection.addListener(SWT.Selection, e -> chooseTargetConnection(target[0]));
        return area;
    }

    /**
     * A group with a database and a collection combo; choosing a database lists its collections.
     */
    private Combo[] createSide(Composite parent, String title, Supplier<Connection> side) {
        Group group = new Group(parent, SWT.NONE);
        group.setText(title);
        group.setLayout(LayoutBuilder.grid().numColumns(2).create());
        group.setLayoutData(LayoutDataBuilder.fillDefaults().grab(true, true).create());
        new Label(group, SWT.NONE).setText("Database:");
        Combo database = new Combo(group, SWT.DROP_DOWN);
        database.setLayoutData(LayoutDataBuilder.fillDefaults().grab(true, false).sizeHint(180, SWT.DEFAULT).create());
        new Label(group, SWT.NONE).setText("Collection:");
        Combo collection = new Combo(group, SWT.DROP_DOWN);
        collection.setLayoutData(LayoutDataBuilder.fillDefaults().grab(true, false).create());
        // The databases are read once while the dialog is built; only the target's list is read
        // again, by chooseTargetConnection.
        database.setItems(listNames(side.get(), null));
        // Selection covers a database picked from the list and FocusOut covers a typed one; both
        // list that database's collections.
        database.addListener(SWT.Selection, e -> collection.setItems(listNames(side.get(), database.getText())));
        database.addListener(SWT.FocusOut, e -> collection.setItems(listNames(side.get(), database.getText())));
        return new Combo[] { database, collection };
    }

    /**
     * The connection manager gives the target its own connection, and the target's databases are
     * listed from it.
     */
    private void chooseTargetConnection(Combo database) {
        MongoConnectionManagerWindow connectionManager = new MongoConnectionManagerWindow(getShell());
        if (connectionManager.open() != Window.OK) {
            return;
        }
        // Any earlier second connection is closed before the new one takes its place; the window's
        // connection is never closed here.
        closeTargetConnection();
        targetConnection = (Connection) connectionManager.getConnection();
        ((Group) database.getParent()).setText("Target: " + targetConnection.getInfo().getName());
        database.setItems(listNames(targetConnection, null));
    }

    /**
     * A second connection the dialog made is closed unless the comparison goes on with it.
     */
    private void closeTargetConnection() {
        // Reference comparison: only a connection the dialog opened itself is closed.
        if (targetConnection != connection) {
            ((MongoClient) targetConnection.getClient()).close();
        }
    }

    @Override
    public boolean close() {
        // After OK the caller takes over the second connection. On cancel or when the window is
        // closed, it is closed here.
        if (getReturnCode() != OK) {
            closeTargetConnection();
        }
        return super.close();
    }

    /**
     * The databases of the connection, or the collections of the database, sorted; none when they
     * can't be read.
     */
    private static String[] listNames(Connection connection, String database) {
        MongoClient client = (MongoClient) connection.getClient();
        try {
            if (database == null) {
                // A null database asks for the database names. The TreeSet sorts them and drops
                // duplicates.
                return new TreeSet<>(client.getDatabaseNames()).toArray(new String[0]);
            }
            // A blank name gives no collections without asking the server.
            if (database.trim().isEmpty()) {
                return new String[0];
            }
            return new TreeSet<>(client.getDB(database.trim()).getCollectionNames()).toArray(new String[0]);
        }
        catch (RuntimeException e) {
            // Catching RuntimeException covers driver failures; the list is simply left empty.
            Logger.warn(e, "Could not list the names of " + (database == null ? "the databases" : "the collections of " + database));
            return new String[0];
        }
    }

    @Override
    protected void okPressed() {
        String[] names = { sourceDatabase.getText().trim(), sourceCollection.getText().trim(), targetDatabase.getText().trim(),
                targetCollection.getText().trim() };
        // Any empty name keeps the dialog open with a warning.
        for (String name : names) {
            if (name.isEmpty()) {
                DialogHelper.showWarning(getShell(), "Compare & Sync", "Please choose a database and a collection on both sides.");
                return;
            }
        }
        // "{}" is an empty filter, so every document of both collections is read.
        sourceInfo = new CollectionInfo(connection.getInfo(), names[0], names[1], "{}", "");
        targetInfo = new CollectionInfo(targetConnection.getInfo(), names[2], names[3], "{}", "");
        try {
            // The reads run on the UI thread under a busy cursor, and the lambda stores the result
            // in rows.
            BusyIndicator.showWhile(getShell().getDisplay(), () -> rows = matchRows(connection, sourceInfo, targetConnection, targetInfo));
        }
        catch (RuntimeException e) {
            // A parse or driver failure is shown and keeps the dialog open, so the user can change
            // the choice or cancel.
            DialogHelper.showError(getShell(), "Compare & Sync", "Could not read the documents to compare.", e);
            return;
        }
        // Sets the OK return code before closing, so close keeps the target connection.
        super.okPressed();
    }

    /**
     * The window's connection, or the second connection chosen for the target.
     */
    public Connection getTargetConnection() {
        return targetConnection;
    }

    public CollectionInfo getSourceInfo() {
        return sourceInfo;
    }

    public CollectionInfo getTargetInfo() {
        return targetInfo;
    }

    public List<SyncRow> getRows() {
        return rows;
    }

    /**
     * One row per _id: the source documents in _id order, each IDENTICAL to or DIFFERING from the
     * target document of the same _id, or SOURCE_ONLY; then the target documents with no source,
     * TARGET_ONLY. Both sides are read with their filter.
     */
    public static List<SyncRow> matchRows(Connection source, CollectionInfo sourceInfo, Connection target, CollectionInfo targetInfo) {
        // Source _ids 1, 2, 3 and target _ids 2, 3, 4, where document 3 differs: the rows are 1
        // SOURCE_ONLY, 2 IDENTICAL, 3 DIFFERING, then 4 TARGET_ONLY.
        Map<Object, DBObject> sourceDocuments = readById(source, sourceInfo);
        Map<Object, DBObject> targetDocuments = readById(target, targetInfo);
        List<SyncRow> rows = new ArrayList<>();
        for (DBObject document : sourceDocuments.values()) {
            // Removing each match from the target map leaves only the unmatched target documents
            // for the second loop.
            DBObject match = targetDocuments.remove(DocumentHelper.toIdKey(document.get("_id")));
            if (match == null) {
                rows.add(new SyncRow(document.get("_id"), null, DiffState.SOURCE_ONLY, sourceInfo, targetInfo));
            }
            else {
                // IDENTICAL needs the whole documents to be equal by DBObject.equals; a shared _id
                // alone gives DIFFERING.
                rows.add(new SyncRow(document.get("_id"), match.get("_id"), document.equals(match) ? DiffState.IDENTICAL : DiffState.DIFFERING,
                        sourceInfo, targetInfo));
            }
        }
        for (DBObject document : targetDocuments.values()) {
            rows.add(new SyncRow(null, document.get("_id"), DiffState.TARGET_ONLY, sourceInfo, targetInfo));
        }
        return rows;
    }

    private static Map<Object, DBObject> readById(Connection connection, CollectionInfo info) {
        BasicDBObject filter;
        try {
            filter = new JsonParser().parse(info.getFilter());
        }
        catch (ParseException e) {
            // Rewrapped as an unchecked exception, so a bad filter reaches okPressed's
            // RuntimeException handler.
            throw new IllegalArgumentException(e.getMessage(), e);
        }
        Map<Object, DBObject> documents = new LinkedHashMap<>();
        MongoClient client = (MongoClient) connection.getClient();
        // Sorted by ascending _id and kept in a LinkedHashMap, so matchRows walks the documents in
        // _id order. The try-with-resources closes the cursor.
        try (DBCursor cursor = client.getDB(info.getDatabaseName()).getCollection(info.getCollectionName()).find(filter)
                .sort(new BasicDBObject("_id", 1))) {
            for (DBObject document : cursor) {
                // Keys are DocumentHelper.toIdKey values, the same form matchRows looks up by.
                // When two documents share a key, only the later one is kept.
                documents.put(DocumentHelper.toIdKey(document.get("_id")), document);
            }
        }
        return documents;
    }
}
