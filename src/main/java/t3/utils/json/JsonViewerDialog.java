/*
 * Modal JFace dialog that shows a string in a resizable, read-only, scrollable text area with a
 * single Close button. The caller sets the title and content, then opens the dialog. Both values
 * are read only when the shell and its area are created.
 */
package t3.utils.json;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * Shows JSON text, read-only, so that it can be read and copied.
 */
public class JsonViewerDialog extends Dialog {
    /**
     * Empty by default; setTitle and setContent only take effect if called before open creates the
     * shell.
     */
    private String title = "";
    private String content = "";

    public JsonViewerDialog(Shell parent) {
        super(parent);
        // SWT.RESIZE is added to the default shell style so the text can be enlarged past its
        // hinted size.
        setShellStyle(getShellStyle() | SWT.RESIZE);
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setContent(String content) {
        this.content = content;
    }

    @Override
    protected void configureShell(Shell shell) {
        super.configureShell(shell);
        shell.setText(title);
    }

    @Override
    protected Control createDialogArea(Composite parent) {
        Composite area = (Composite) super.createDialogArea(parent);
        Text text = new Text(area, SWT.BORDER | SWT.MULTI | SWT.READ_ONLY | SWT.H_SCROLL | SWT.V_SCROLL);
        GridData data = new GridData(SWT.FILL, SWT.FILL, true, true);
        // Width and height hints fix the initial size of the text area; FILL with grab lets it
        // follow resizing.
        data.widthHint = 600;
        data.heightHint = 400;
        text.setLayoutData(data);
        text.setText(content == null ? "" : content);
        return area;
    }

    @Override
    protected void createButtonsForButtonBar(Composite parent) {
        // Only one button is created, and it is the default, so Enter closes the dialog.
        createButton(parent, IDialogConstants.CLOSE_ID, IDialogConstants.CLOSE_LABEL, true);
    }

    @Override
    protected void buttonPressed(int buttonId) {
        // Every button id closes the dialog alike; none is told apart.
        close();
    }
}
