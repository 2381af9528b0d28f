package t3.dataman.actions;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.window.ApplicationWindow;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.pmw.tinylog.Logger;

import com.mongodb.MongoClient;

import t3.utils.AppCore;
import t3.utils.connman.Connection;
import t3.utils.connman.MongoConnectionManagerWindow;
import t3.utils.settings.WindowStateRegistry;

/**
 * The main window: its menu bar joins the program's parts.
 */
public class AppWindow extends ApplicationWindow {
    private Connection connection;

    public AppWindow() {
        super(null);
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
                if (connectionManager.open() == Window.OK) {
                    setConnection((Connection) connectionManager.getConnection());
                }
            }
        });
        file.add(new Action("E&xit") {
            @Override
            public void run() {
                close();
            }
        });
        bar.add(file);
        return bar;
    }

    /**
     * The connection File > Connect... gave last, or null; the Tools items that need one use it.
     */
    public Connection getConnection() {
        return connection;
    }

    /**
     * Replaces the current connection, closing the one before, and shows it in the title; the
     * place to enable the Tools items that need a connection.
     */
    private void setConnection(Connection connection) {
        if (this.connection != null) {
            ((MongoClient) this.connection.getClient()).close();
        }
        this.connection = connection;
        getShell().setText(AppCore.getActiveLicense().getEdition().getFullAppName() + " - "
                + connection.getInfo().getName() + " (" + connection.getInfo().getServerLabel(true) + ")");
    }

    @Override
    protected void configureShell(Shell shell) {
        super.configureShell(shell);
        shell.setText(AppCore.getActiveLicense().getEdition().getFullAppName());
        List<Image> icons = new ArrayList<>();
        AppCore.addIcons(icons);
        shell.setImages(icons.toArray(new Image[0]));
        shell.addDisposeListener(e -> icons.forEach(Image::dispose));
        shell.addDisposeListener(e -> {
            if (connection != null) {
                ((MongoClient) connection.getClient()).close();
            }
        });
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
        window.open();
        AppCore.runShutdownHooks();
        WindowStateRegistry.getInstance().save();
        display.dispose();
    }
}
