package t3.dataman.actions.notifications;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.program.Program;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Link;

/**
 * A notice area under a view that shows one notice at a time. Each notice raised replaces the one
 * before; a notice without a message leaves the area hidden. Links in a message open in the
 * browser.
 */
public class NotificationCenter {
    private final Link link;
    private NotificationKey raised;
    private String message;

    /**
     * Adds the area, hidden, to a parent with a GridLayout.
     */
    public NotificationCenter(Composite parent) {
        link = new Link(parent, SWT.WRAP);
        link.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        link.addListener(SWT.Selection, e -> Program.launch(e.text));
        show(null, null);
    }

    public void raise(NotificationKey key) {
        show(key, null);
    }

    /**
     * Shows the message, which may hold <a href="...">links</a>.
     */
    public void raiseWithMessage(NotificationKey key, String message) {
        show(key, message);
    }

    /**
     * True while the notice of that key is shown.
     */
    public boolean isRaised(NotificationKey key) {
        return raised == key && message != null && !message.isEmpty();
    }

    private void show(NotificationKey key, String message) {
        this.raised = key;
        this.message = message;
        if (link.isDisposed()) {
            return;
        }
        boolean visible = message != null && !message.isEmpty();
        link.setText(visible ? message : "");
        link.setVisible(visible);
        ((GridData) link.getLayoutData()).exclude = !visible;
        link.getParent().layout(true, true);
    }
}
