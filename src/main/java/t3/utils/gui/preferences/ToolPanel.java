/*
 * Builds one Preferences tab for an executable and moves its path between a text field and
 * WindowStateRegistry. addPanelTab creates the widgets, load fills the field from the registry,
 * and save writes it back. Browse only changes the field. addPanelTab must run before load, save
 * or a Browse click, because those use pathText, which is created there.
 */
package t3.utils.gui.preferences;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.TabItem;
import org.eclipse.swt.widgets.Text;

import t3.utils.gui.HelpTextWidgets;
import t3.utils.settings.WindowStateRegistry;
import t3.utils.swt.LayoutBuilder;
import t3.utils.swt.LayoutDataBuilder;

/**
 * A Preferences tab for an external MongoDB tool: the path of its executable, with a Browse
 * button, and a help text. The path is kept in the settings under the executable's name.
 */
public class ToolPanel {
    /**
     * Text of the tab only; the label, the file dialog and the registry key use exeName instead.
     */
    private final String title;
    private final String exeName;
    private final String helpText;
    private TabItem tabItem;
    /**
     * Null until addPanelTab runs; load, save and browse read it, so they need the tab built
     * first.
     */
    private Text pathText;

    /**
     * The tab is titled with the executable's name, so ShellPanel's differing title needs the
     * package-private constructor below.
     */
    public ToolPanel(String exeName, String helpText) {
        this(exeName, exeName, helpText);
    }

    ToolPanel(String title, String exeName, String helpText) {
        this.title = title;
        this.exeName = exeName;
        this.helpText = helpText;
    }

    /**
     * Each call creates a new TabItem and Text and replaces the fields, so only the last tab built
     * is loaded, saved and returned by getTabItem.
     */
    public void addPanelTab(TabFolder tabFolder) {
        tabItem = new TabItem(tabFolder, SWT.NONE);
        tabItem.setText(title);

        Composite panel = new Composite(tabFolder, SWT.NONE);
        // Three unequal columns take one row of label, field and Browse button.
        panel.setLayout(LayoutBuilder
                .grid()
                .columns(3)
                .equalWidth(false)
                .margins(10, 10)
                .spacing(10, 10)
                .create());
        tabItem.setControl(panel);

        Label l = new Label(panel, SWT.NONE);
        l.setText("Path to the '" + exeName + "' executable:");
        pathText = new Text(panel, SWT.BORDER);
        // Grabbing the spare width stretches the field between the fixed-size label and button
        // when the dialog is resized.
        pathText.setLayoutData(LayoutDataBuilder
                .newGridData()
                .alignment(SWT.FILL, SWT.CENTER)
                .grab(true, false)
                .create());
        Button browseButton = new Button(panel, SWT.PUSH);
        browseButton.setText("Browse...");
        browseButton.addSelectionListener(SelectionListener.widgetSelectedAdapter(e -> browse()));

        HelpTextWidgets.addHelpText(panel, helpText, 400);
    }

    private void browse() {
        // The dialog opens at the current field text, and a cancelled dialog returns null, which
        // leaves the field untouched.
        FileDialog dialog = new FileDialog(pathText.getShell(), SWT.OPEN);
        dialog.setText("Select the '" + exeName + "' executable");
        dialog.setFileName(pathText.getText());
        String path = dialog.open();
        if (path != null)
            pathText.setText(path);
    }

    public void load() {
        String path = WindowStateRegistry.getInstance().getExecutablePath(exeName);
        // A key with no stored path shows as an empty field rather than the text "null".
        pathText.setText(path == null ? "" : path);
    }

    public void save() {
        // Trimming means a field of spaces counts as empty; for example, with "/opt/bin/x" stored,
        // clearing the field calls setExecutablePath with "".
        String path = pathText.getText().trim();
        // An empty field leaves a path that was never set unset.
        if (!path.isEmpty() || WindowStateRegistry.getInstance().getExecutablePath(exeName) != null)
            WindowStateRegistry.getInstance().setExecutablePath(exeName, path);
    }

    public TabItem getTabItem() {
        return tabItem;
    }
}
