package t3.utils.gui.preferences;

/**
 * The tool panel of the shell tab, which has a title of its own rather than the executable's name.
 */
public class ShellPanel extends ToolPanel {

    public ShellPanel(PreferencesDialog dialog, String title, String exeName, String helpText) {
        // The title is the tab's text; exeName still keys the stored path.
        super(title, exeName, helpText);
    }
}
