package t3.dataman.actions;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.window.ApplicationWindow;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.pmw.tinylog.Logger;

import t3.utils.AppCore;
import t3.utils.gui.preferences.LicenseType;
import t3.utils.gui.preferences.PreferencesDialog;
import t3.utils.gui.preferences.PreferencesTab;
import t3.utils.settings.WindowStateRegistry;

/**
 * The main window: its menu bar joins the program's parts.
 */
public class AppWindow extends ApplicationWindow {

    public AppWindow() {
        super(null);
        addMenuBar();
    }

    @Override
    protected MenuManager createMenuManager() {
        MenuManager bar = new MenuManager();
        MenuManager file = new MenuManager("&File");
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
                LicenseType licenseType = AppCore.getEffectiveLicense().isCommercial()
                        ? LicenseType.CommercialLicenseUser : LicenseType.NonCommercialLicenseUser;
                PreferencesDialog.open(getShell(), PreferencesTab.GENERAL, licenseType, restart -> {
                    if (Boolean.TRUE.equals(restart)) {
                        MessageDialog.openInformation(getShell(), "Preferences", "The changes take effect after a restart.");
                    }
                });
            }
        });
        bar.add(edit);
        return bar;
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
