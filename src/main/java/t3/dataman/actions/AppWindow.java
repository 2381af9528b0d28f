/*
 * Builds the main window and starts the program. main loads licences and settings, creates the
 * window, starts a background update check and then blocks in open until the window closes, after
 * which it runs the shutdown work. The window keeps the current MongoDB connection and the SQL
 * connection. setConnection and setSqlConnection close the previous client and update the title,
 * and setConnection also enables or disables the Tools items. The ResultsView made in
 * createContents hosts the tabs those items open, so they can run only after create. Disposing the
 * shell closes both connections and frees the icons.
 */
package t3.dataman.actions;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.window.ApplicationWindow;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.pmw.tinylog.Logger;

import com.mongodb.MongoClient;

import t3.dataman.results.ResultsView;
import t3.sync.config.CollectionInfo;
import t3.sync.view.SyncViewContainer;
import t3.sqlnosql.connman.SqlConnectionManager;
import t3.sqlnosql.connman.SqlConnectionManagerWindow;
import t3.utils.AppCore;
import t3.utils.Feature;
import t3.utils.connman.Connection;
import t3.utils.connman.MongoConnectionManagerWindow;
import t3.utils.online.updates.UpdateManager;
import t3.utils.online.updates.UpdateObserver;
import t3.utils.gui.preferences.LicenseType;
import t3.utils.gui.preferences.PreferencesDialog;
import t3.utils.gui.preferences.PreferencesTab;
import t3.utils.settings.WindowStateRegistry;

/**
 * The main window: its menu bar joins the program's parts.
 */
public class AppWindow extends ApplicationWindow {

    /**
     * Whether the selected results tab holds documents for the document actions to act on.
     */
    private boolean documentActionsEnabled;

    /**
     * Null until File > Connect succeeds. Its client is a MongoClient, which this window closes
     * when the connection is replaced or the shell is disposed.
     */
    private Connection connection;

    /**
     * The connection File > SQL Connection Manager gave; its client is a java.sql.Connection.
     */
    private Connection sqlConnection;

    /**
     * The Tools items that need a connection; they are enabled once File > Connect gives one.
     */
    private final List<IAction> connectionActions = new ArrayList<>();

    /**
     * Set in createContents and null before create; the Tools and Export actions assume the window
     * has been created.
     */
    private ResultsView resultsView;

    /**
     * File > Export...: the documents of the selected results tab; a document action.
     */
    private final IAction exportAction = new Action("&Export...") {
        @Override
        public void run() {
            // Enabled only while setDocumentActionsEnabled(true) holds, so there is a results tab
            // to export from.
            resultsView.exportDocuments();
        }
    };

    public AppWindow() {
        // No parent shell: this is a top-level window.
        super(null);
        // Starts disabled because no results tab holds documents yet.
        this.exportAction.setEnabled(false);
        // Must run before create so that JFace calls createMenuManager while building the shell.
        addMenuBar();
    }

    @Override
    protected MenuManager createMenuManager() {
        MenuManager bar = new MenuManager();
        MenuManager file = new MenuManager("&File");
        file.add(new Action("&Connect...") {
            @Override
            public void run() {
                MongoConnectionManagerWindow connectionManager = new MongoConnectionManagerWindow(getShell());
                // Cancel keeps the current connection; only OK replaces it and closes the old one.
                if (connectionManager.open() == Window.OK) {
                    setConnection((Connection) connectionManager.getConnection());
                }
            }
        });
        file.add(new Action("&SQL Connection Manager...") {
            @Override
            public void run() {
                // A fresh profile source is made on each opening, reading the saved SQL profiles
                // from "sql-connections.xml". setWindow links it back to the window that shows it.
                SqlConnectionManager profileSource = new SqlConnectionManager(AppCore.resolveAppFile("sql-connections.xml"));
                SqlConnectionManagerWindow connectionManager = new SqlConnectionManagerWindow(getShell(), profileSource);
                profileSource.setWindow(connectionManager);
                // open blocks until the manager closes, so the lines after it run once the user is
                // done.
                int result = connectionManager.open();
                // Stops listening to licence changes once closed.
                connectionManager.setLicenseChecker(null);
                if (result == Window.OK) {
                    setSqlConnection((Connection) connectionManager.getConnection());
                }
            }
        });
        file.add(this.exportAction);
        file.add(new Separator());
        file.add(new Action("E&xit") {
            @Override
            public void run() {
                close();
            }
        });
        bar.add(file);
        MenuManager edit = new MenuManager("&Edit");
        edit.add(new Action("&Preferences...") {
            @Override
            public void run() {
                // The Preferences dialog is told whether the effective licence is commercial or
                // non-commercial.
                LicenseType licenseType = AppCore.getEffectiveLicense().isCommercial()
                        ? LicenseType.CommercialLicenseUser : LicenseType.NonCommercialLicenseUser;
                PreferencesDialog.open(getShell(), PreferencesTab.GENERAL, licenseType, restart -> {
                    // The callback gets whether a changed setting needs a restart;
                    // Boolean.TRUE.equals also treats null as no.
                    if (Boolean.TRUE.equals(restart)) {
                        MessageDialog.openInformation(getShell(), "Preferences", "The changes take effect after a restart.");
                    }
                });
            }
        });
        bar.add(edit);
        bar.add(createToolsMenu());
        bar.add(createHelpMenu());
        return bar;
    }

    private MenuManager createToolsMenu() {
        MenuManager tools = new MenuManager("&Tools");
        // Every Tools item is made by connectionAction. Each one starts enabled only if a
        // connection already exists, then follows later setConnection calls.
        tools.add(connectionAction("&Schema...", this::openSchema));
        tools.add(connectionAction("&SQL Query", () -> {
            // Each feature sits behind a licence check; a denied check leaves the item with no
            // effect.
            if (AppCore.checkFeatureAccess(getShell(), Feature.SQL_QUERY, false)) {
                this.resultsView.openSqlQuery();
            }
        }));
        tools.add(connectionAction("Compare && &Sync...", this::openCompareAndSync));
        tools.add(connectionAction("&IntelliShell", () -> this.resultsView.openShell()));
        tools.add(connectionAction("Current &Operations", () -> this.resultsView.openCurrentOperations()));
        // The lambdas read the connection field when clicked, so the wizards get whichever
        // connection is current then.
        tools.add(connectionAction("&Import...", () -> new ImportWizard(this.connection).openDialog(getShell())));
        tools.add(connectionAction("Copy &Collection...", () -> new CopyCollectionWizard(this.connection).openDialog(getShell())));
        tools.add(connectionAction("Copy &View...", () -> new CopyViewWizard(this.connection).openDialog(getShell())));
        return tools;
    }

    /**
     * Tools > Schema...: behind the licence check, asks what to scan and shows the schema in a
     * results tab.
     */
    private void openSchema() {
        // A denied licence check ends here, before any dialog opens.
        if (!AppCore.checkFeatureAccess(getShell(), Feature.SCHEMA_EXPLORER, false)) {
            return;
        }
        SchemaDialog dialog = new SchemaDialog(getShell(), this.connection);
        if (dialog.open() == Window.OK) {
            // A cancelled dialog opens no tab.
            this.resultsView.openSchema(this.connection, dialog.getDatabase(), dialog.getCollection(), dialog.getSampleSize(), dialog.isAddSamples(), dialog.isLive());
        }
    }

    /**
     * A Tools item that needs a connection: disabled until the window has one.
     */
    private IAction connectionAction(String text, Runnable task) {
        IAction action = new Action(text) {
            @Override
            public void run() {
                task.run();
            }
        };
        // The enabled state is set once here. Later changes come through the connectionActions
        // list that setConnection walks.
        action.setEnabled(this.connection != null);
        this.connectionActions.add(action);
        return action;
    }

    /**
     * Asks for a source and a target collection and opens a tab comparing their documents.
     */
    private void openCompareAndSync() {
        if (!AppCore.checkFeatureAccess(getShell(), Feature.COMPARE_AND_SYNC, false)) {
            return;
        }
        CompareSyncDialog dialog = new CompareSyncDialog(getShell(), this.connection);
        if (dialog.open() != Window.OK) {
            return;
        }
        CollectionInfo source = dialog.getSourceInfo();
        CollectionInfo target = dialog.getTargetInfo();
        // Gives a tab title such as "shop.orders ⟷ archive.orders". The factory builds the
        // SyncViewContainer inside the new tab.
        SyncViewContainer view = this.resultsView.openTab(source.getDatabaseName() + "." + source.getCollectionName() + " \u27f7 "
                + target.getDatabaseName() + "." + target.getCollectionName(), parent -> new SyncViewContainer(parent, false));
        view.setSourceConnection(this.connection);
        view.setTargetConnection(dialog.getTargetConnection());
        // A target on a second connection belongs to this tab, and its client is closed when the
        // view is disposed. The window's own connection stays open; setConnection and shell
        // disposal take care of it.
        if (dialog.getTargetConnection() != this.connection) {
            view.addDisposeListener(e -> ((MongoClient) dialog.getTargetConnection().getClient()).close());
        }
        // The rows come from the dialog's matching. refresh shows them after the headers and
        // filters are set.
        view.setRows(dialog.getRows());
        view.updateHeaders(source, target);
        view.setFilters(source.getFilter(), target.getFilter());
        view.refresh();
    }

    public Connection getConnection() {
        return this.connection;
    }

    /**
     * Makes the connection the window's current one, closing the one before, shows it in the title
     * and enables the items that need one.
     */
    public void setConnection(Connection connection) {
        // The previous MongoClient is closed before the swap. Passing null disconnects and
        // disables every connection item.
        if (this.connection != null) {
            ((MongoClient) this.connection.getClient()).close();
        }
        this.connection = connection;
        this.connectionActions.forEach(action -> action.setEnabled(connection != null));
        updateTitle();
    }

    /**
     * Names the current connection and the SQL connection, where there are any, in the title.
     */
    private void updateTitle() {
        // Rebuilt from scratch on each call: the edition's app name, then " - " with the MongoDB
        // connection's name and server label, then " - SQL: " with the SQL connection's. It needs
        // the shell, so it runs only after create.
        String title = AppCore.getActiveLicense().getEdition().getFullAppName();
        if (connection != null && connection.getInfo() != null) {
            title += " - " + connection.getInfo().getName() + " (" + connection.getInfo().getServerLabel(true) + ")";
        }
        if (sqlConnection != null) {
            title += " - SQL: " + sqlConnection.getInfo().getName() + " (" + sqlConnection.getInfo().getServerLabel(true) + ")";
        }
        getShell().setText(title);
    }

    public Connection getSqlConnection() {
        return this.sqlConnection;
    }

    /**
     * Makes the SQL connection the window's current one, closing the one before, and names it with
     * its server and database in the title.
     */
    public void setSqlConnection(Connection sqlConnection) {
        // Closing first means a replaced SQL connection never stays open. Passing null closes the
        // current one and drops it from the title.
        closeSqlConnection();
        this.sqlConnection = sqlConnection;
        updateTitle();
    }

    private void closeSqlConnection() {
        if (this.sqlConnection != null) {
            try {
                ((java.sql.Connection) this.sqlConnection.getClient()).close();
            } catch (SQLException e) {
                // A failed close is only logged, so the swap or the shutdown goes on.
                Logger.warn(e, "Could not close the SQL connection.");
            }
        }
    }

    public ResultsView getResultsView() {
        return this.resultsView;
    }

    private MenuManager createHelpMenu() {
        MenuManager help = new MenuManager("&Help");
        help.add(new Action("Check for &Updates...") {
            @Override
            public void run() {
                // The manual check runs off the UI thread, so the window stays responsive while it
                // waits on the network.
                runInBackground(UpdateManager.getInstance()::performManualUpdateCheck, "Update check");
            }
        });
        return help;
    }

    /**
     * The shell that update dialogs are shown for.
     */
    public Shell getDialogContext() {
        return getShell();
    }

    private static void runInBackground(Runnable task, String name) {
        // A daemon thread doesn't keep the JVM running once main has returned.
        Thread thread = new Thread(task, name);
        thread.setDaemon(true);
        thread.start();
    }

    @Override
    protected void configureShell(Shell shell) {
        super.configureShell(shell);
        // The title starts as the edition's app name; updateTitle extends it once there are
        // connections.
        shell.setText(AppCore.getActiveLicense().getEdition().getFullAppName());
        List<Image> icons = new ArrayList<>();
        AppCore.addIcons(icons);
        shell.setImages(icons.toArray(new Image[0]));
        // The icon images hold native resources, so they are disposed together with the shell.
        shell.addDisposeListener(e -> icons.forEach(Image::dispose));
        shell.addDisposeListener(e -> {
            if (connection != null) {
                ((MongoClient) connection.getClient()).close();
            }
        });
        // Shell disposal closes whichever connections are still open, after the MongoDB client
        // above.
        shell.addDisposeListener(e -> closeSqlConnection());
    }

    @Override
    protected Control createContents(Composite parent) {
        this.resultsView = new ResultsView(parent, this);
        return this.resultsView;
    }

    /**
     * Brings the menu items up to date with the window's state.
     */
    public void updateActions(Shell shell) {
        // updateAll(true) makes every menu item, including Export and the connection items, show
        // its current enabled state.
        getMenuBarManager().updateAll(true);
    }

    /**
     * After documents changed, what the window shows of them is brought up to date.
     */
    public void refreshView() {
        updateActions(getShell());
    }

    public void setDocumentActionsEnabled(boolean enabled, Shell shell) {
        this.documentActionsEnabled = enabled;
        // Export follows whether the selected tab holds documents; the menu is refreshed right
        // after.
        this.exportAction.setEnabled(enabled);
        updateActions(shell);
    }

    @Override
    protected Point getInitialSize() {
        // The window opens at 1024 by 768 pixels unless JFace is given another size.
        return new Point(1024, 768);
    }

    public static void main(String[] args) {
        AppCore.applyExtraProperties();
        // false means there is no active licence. The program still starts, as the edition that
        // the active licence reports.
        if (!AppCore.refreshLicenses()) {
            Logger.info("No active licence, running as " + AppCore.getActiveLicense().getEdition().getFullAppName() + ".");
        }
        AppCore.saveInstallationDate();
        Display display = Display.getDefault();
        AppWindow window = new AppWindow();
        // With blocking on, open() runs the event loop until the window closes, so every line
        // after it is shutdown work.
        window.setBlockOnOpen(true);
        // create comes before the observer is added, so UpdateObserver gets a window that already
        // has its shell.
        window.create();
        UpdateManager.getInstance().addObserver(new UpdateObserver(window));
        // The automatic update check runs on a daemon thread while the window opens.
        runInBackground(UpdateManager.getInstance()::checkForUpdates, "Update check");
        window.open();
        // After the window closes, the shutdown hooks run and window states are saved; the display
        // is disposed last.
        AppCore.runShutdownHooks();
        WindowStateRegistry.getInstance().save();
        display.dispose();
    }
}
