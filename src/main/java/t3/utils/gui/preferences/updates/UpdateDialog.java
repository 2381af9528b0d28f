/*
 * Base of the update dialogs: an information box whose message and buttons come from the subclass,
 * with the changelog in a read-only area below. Subclasses map button indexes to UpdateManager
 * calls and use remindLater for postponing. availableText and laterLabel are static, so subclass
 * constructors can build their super arguments before the object exists.
 */
package t3.utils.gui.preferences.updates;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

import t3.utils.AppCore;
import t3.utils.online.updates.UpdateManager;
import t3.utils.swt.LayoutDataBuilder;

/**
 * A dialog about a new version, with its changelog below the message. Putting the update off
 * either costs one of the user's reminders or not; once they are used up, it comes back at the
 * next start.
 */
abstract class UpdateDialog extends MessageDialog {
    final UpdateManager manager;
    private final String changelog;
    /**
     * Read once at construction; remindLater uses this snapshot, not the manager's count at click
     * time.
     */
    private final int remindersLeft;

    UpdateDialog(Shell shell, String title, String message, UpdateManager manager, String changelog, String... buttons) {
        // Default button index 0, the first label passed, so Enter triggers the subclasses' first
        // action.
        super(shell, title, null, message, INFORMATION, 0, buttons);
        this.manager = manager;
        this.changelog = changelog;
        this.remindersLeft = manager.getRemindMeLaterCount();
    }

    @Override
    protected Control createCustomArea(Composite parent) {
        Text text = new Text(parent, SWT.BORDER | SWT.MULTI | SWT.READ_ONLY | SWT.WRAP | SWT.V_SCROLL);
        text.setText(this.changelog);
        // The size hint fixes the initial size of the changelog area, and grab lets it take any
        // extra space when the dialog grows.
        text.setLayoutData(LayoutDataBuilder.fillDefaults().grab(true, true).sizeHint(480, 200).create());
        return text;
    }

    /**
     * With counted true and 2 reminders left, remindMeLater(true) is called; with 0 left,
     * remindMeOnNextStart(false) is called instead. With counted false, remindMeLater(false) is
     * called whatever the count.
     */
    void remindLater(boolean counted) {
        if (!counted) {
            this.manager.remindMeLater(false);
        } else if (this.remindersLeft > 0) {
            this.manager.remindMeLater(true);
        } else {
            this.manager.remindMeOnNextStart(false);
        }
    }

    static String availableText(UpdateManager manager) {
        return "Version " + manager.getAvailableVersion() + " is available (you have " + AppCore.loadManifest().getVersion() + ").";
    }

    static String laterLabel(UpdateManager manager) {
        int remindersLeft = manager.getRemindMeLaterCount();
        // Reads the same count as the constructor, so the label, such as "Remind Me Later (2
        // left)", matches what remindLater then does.
        return remindersLeft > 0 ? "Remind Me Later (" + remindersLeft + " left)" : "Remind Me on Next Start";
    }
}
