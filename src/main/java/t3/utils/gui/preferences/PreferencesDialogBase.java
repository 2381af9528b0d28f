package t3.utils.gui.preferences;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

import t3.utils.settings.WindowStateRegistry;
import t3.utils.settings.WindowStates;
import t3.utils.swt.SwtUtils;

/**
 * A resizable settings dialog: loadSettings() fills its fields once they are built, and its size
 * and location are remembered under its settings prefix (the class name unless one is set).
 */
public class PreferencesDialogBase extends Dialog {
    /**
     * Wider dialogs are narrowed to this, so wrapping texts wrap instead of widening the dialog.
     */
    private static final int MAX_INITIAL_WIDTH = 720;
    private String windowTitle;
    private String settingsPrefix;

    public PreferencesDialogBase(Shell parentShell) {
        super(parentShell);
        // RESIZE is added to the default shell style, so a restored size can differ from the
        // computed one.
        setShellStyle(getShellStyle() | SWT.RESIZE);
    }

    public void setWindowTitle(String windowTitle) {
        this.windowTitle = windowTitle;
    }

    public void setSettingsPrefix(String settingsPrefix) {
        this.settingsPrefix = settingsPrefix;
    }

    @Override
    protected void configureShell(Shell shell) {
        super.configureShell(shell);
        if (this.windowTitle != null) {
            shell.setText(this.windowTitle);
        }
    }

    /**
     * Fills the fields from the settings; called once the dialog's contents exist.
     */
    protected void loadSettings() {
    }

    @Override
    protected Control createContents(Composite parent) {
        Control contents = super.createContents(parent);
        // The fields exist only after super.createContents has run. Loading the settings before it
        // would find no widgets to fill.
        loadSettings();
        return contents;
    }

    @Override
    protected Point getInitialSize() {
        Point size = super.getInitialSize();
        if (size.x > SwtUtils.scaleX(MAX_INITIAL_WIDTH)) {
            // The height is recomputed for the narrower width, so wrapped texts get the lines they
            // need.
            size = getShell().computeSize(SwtUtils.scaleX(MAX_INITIAL_WIDTH), SWT.DEFAULT, true);
        }
        // The computed size is the fallback when restoreSize has nothing stored for this key.
        return windowStates().restoreSize(settingsKey(), size);
    }

    @Override
    protected Point getInitialLocation(Point initialSize) {
        return windowStates().restoreLocation(settingsKey(), super.getInitialLocation(initialSize));
    }

    @Override
    public boolean close() {
        // Size and location are saved only while the shell still exists; closing a disposed dialog
        // skips them.
        if (!SwtUtils.isNullOrDisposed(getShell())) {
            windowStates().saveSize(settingsKey(), getShell().getSize());
            windowStates().saveLocation(settingsKey(), getShell().getLocation());
        }
        return super.close();
    }

    private String settingsKey() {
        // Without a prefix, the key starts with the runtime class name, so each subclass keeps its
        // own size and location.
        String prefix = this.settingsPrefix != null ? this.settingsPrefix : getClass().getName() + "_";
        return prefix + SwtUtils.getKeySuffix(getShell());
    }

    private static WindowStates windowStates() {
        return WindowStateRegistry.getInstance().getWindowStates();
    }
}
