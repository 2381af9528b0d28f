package t3.dataman.actions;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.window.ApplicationWindow;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.pmw.tinylog.Logger;

import t3.dataman.results.ResultsView;
import t3.utils.AppCore;
import t3.utils.connman.Connection;
import t3.utils.online.updates.UpdateManager;
import t3.utils.online.updates.UpdateObserver;
import t3.utils.settings.WindowStateRegistry;

/**
 * The main window: its menu bar joins the program's parts.
 */
public class AppWindow extends ApplicationWindow {

    /**
     * Whether the selected results tab holds documents for the document actions to act on.
     */
    private boolean documentActionsEnabled;

    private Connection connection;

    /**
     * The Tools items that need a connection; they are enabled once File > Connect gives one.
     */
    private final List<IAction> connectionActions = new ArrayList<>();

    private ResultsView resultsView;

    /**
     * File > Export...: the documents of the selected results tab; a document action.
     */
    private final IAction exportAction = new Action("&Export...") {
        @Override
        public void run() {
            resultsView.exportDocuments();
        }
    };

    public AppWindow() {
        super(null);
        this.exportAction.setEnabled(false);
        addMenuBar();
    }

    @Override
    protected MenuManager createMenuManager() {
        MenuManager bar = new MenuManager();
        MenuManager file = new MenuManager("&File");
        file.add(this.exportAction);
        file.add(new Separator());
        file.add(new Action("E&xit") {
            @Override
            public void run() {
                close();
            }
        });
        bar.add(file);
        bar.add(createToolsMenu());
        bar.add(createHelpMenu());
        return bar;
    }

    private MenuManager createToolsMenu() {
        MenuManager tools = new MenuManager("&Tools");
        tools.add(connectionAction("&Import...", () -> new ImportWizard(this.connection).openDialog(getShell())));
        tools.add(connectionAction("Copy &Collection...", () -> new CopyCollectionWizard(this.connection).openDialog(getShell())));
        tools.add(connectionAction("Copy &View...", () -> new CopyViewWizard(this.connection).openDialog(getShell())));
        return tools;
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
        action.setEnabled(this.connection != null);
        this.connectionActions.add(action);
        return action;
    }

    public Connection getConnection() {
        return this.connection;
    }

    /**
     * Makes the connection the window's current one and enables the items that need one.
     */
    public void setConnection(Connection connection) {
        this.connection = connection;
        this.connectionActions.forEach(action -> action.setEnabled(connection != null));
    }

    public ResultsView getResultsView() {
        return this.resultsView;
    }

    private MenuManager createHelpMenu() {
        MenuManager help = new MenuManager("&Help");
        help.add(new Action("Check for &Updates...") {
            @Override
            public void run() {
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
        Thread thread = new Thread(task, name);
        thread.setDaemon(true);
        thread.start();
    }

    @Override
    protected void configureShell(Shell shell) {
        super.configureShell(shell);
        shell.setText(AppCore.getActiveLicense().getEdition().getFullAppName());
        List<Image> icons = new ArrayList<>();
        AppCore.addIcons(icons);
        shell.setImages(icons.toArray(new Image[0]));
        shell.addDisposeListener(e -> icons.forEach(Image::dispose));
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
        this.exportAction.setEnabled(enabled);
        updateActions(shell);
    }

    @Override
    protected Point getInitialSize() {
        return new Point(1024, 768);
    }

    public static void main(String[] args) {
        AppCore.applyExtraProperties();
        if (!AppCore.refreshLicenses()) {
            Logger.info("No active licence, running as " + AppCore.getActiveLicense().getEdition().getFullAppName() + ".");
        }
        AppCore.saveInstallationDate();
        Display display = Display.getDefault();
        AppWindow window = new AppWindow();
        window.setBlockOnOpen(true);
        window.create();
        UpdateManager.getInstance().addObserver(new UpdateObserver(window));
        runInBackground(UpdateManager.getInstance()::checkForUpdates, "Update check");
        window.open();
        AppCore.runShutdownHooks();
        WindowStateRegistry.getInstance().save();
        display.dispose();
    }
}
