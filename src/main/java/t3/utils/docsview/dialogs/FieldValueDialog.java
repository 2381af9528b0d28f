package t3.utils.docsview.dialogs;

import org.eclipse.jface.window.Window;
import org.eclipse.swt.widgets.Shell;

import t3.utils.docsview.AddScope;
import t3.utils.document.Field;
import t3.utils.document.FieldType;
import t3.utils.gui.preferences.DialogHelper;
import t3.utils.mongo.DocumentHelper;

/**
 * Asks for the type and value of a field. Entering values is not available yet: the dialog tells
 * the user so and counts as cancelled.
 */
public class FieldValueDialog {
    private final Shell shell;
    private FieldType fieldType;
    private Object value;

    public FieldValueDialog(Shell shell, DocumentHelper helper, Object editorSettings) {
        this.shell = shell;
    }

    /**
     * @return Window.OK when a value was entered
     */
    public int openFor(Field field, String path, Object defaultValue, FieldType type, boolean rename, boolean custom) {
        DialogHelper.openInformation(shell, "Field Value", "Entering field values is not available yet.");
        return Window.CANCEL;
    }

    public FieldType getFieldType() {
        return fieldType;
    }

    public Object getValue() {
        return value;
    }

    public AddScope getAddScope() {
        return AddScope.CURRENT_DOCUMENT;
    }
}
