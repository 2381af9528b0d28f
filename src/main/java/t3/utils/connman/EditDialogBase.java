/*
 * Gives the connection edit dialogs a titled shell and a two-column dialog area that subclasses
 * fill through createFields, where addField adds a label and a text field as one row. OK's enabled
 * state follows isComplete(): it is set once the button bar exists and again each time a subclass
 * calls updateOkButton.
 */
package t3.utils.connman;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

import t3.utils.swt.LayoutBuilder;
import t3.utils.swt.LayoutDataBuilder;

/**
 * What the connection edit dialogs share: the title, labelled fields in two columns, and OK enabled
 * only while isComplete() holds.
 */
public abstract class EditDialogBase extends Dialog {
    private final String title;

    protected EditDialogBase(Shell parentShell, String title) {
        super(parentShell);
        this.title = title;
    }

    /**
     * Adds the fields to the two-column composite.
     */
    protected abstract void createFields(Composite composite);

    /**
     * True when the fields are filled in enough for OK.
     */
    protected abstract boolean isComplete();

    @Override
    protected void configureShell(Shell shell) {
        super.configureShell(shell);
        shell.setText(title);
    }

    @Override
    protected Control createDialogArea(Composite parent) {
        Composite composite = (Composite) super.createDialogArea(parent);
        composite.setLayout(LayoutBuilder.grid().numColumns(2).create());
        createFields(composite);
        return composite;
    }

    @Override
    protected void createButtonsForButtonBar(Composite parent) {
        super.createButtonsForButtonBar(parent);
        // Only now does the OK button exist, so the first check of isComplete() must come after
        // super.
        updateOkButton();
    }

    protected Text addField(Composite parent, String label, int style, String value) {
        new Label(parent, SWT.NONE).setText(label);
        Text text = new Text(parent, style);
        // Fills the second column and asks for 300 pixels of width.
        text.setLayoutData(LayoutDataBuilder.fillDefaults().grab(true, false).hint(300, SWT.DEFAULT).create());
        // A null value shows as an empty field.
        text.setText(value == null ? "" : value);
        return text;
    }

    protected void updateOkButton() {
        // Called before the button bar is made, such as while createFields runs, getButton gives
        // null and nothing happens.
        if (getButton(IDialogConstants.OK_ID) != null) {
            getButton(IDialogConstants.OK_ID).setEnabled(isComplete());
        }
    }
}
