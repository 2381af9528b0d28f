/*
 * Collects a field's type and value, and for a new field its key, through a JFace dialog. openFor
 * stores the path, default value, type and flags in fields before calling open(), because
 * createDialogArea reads them to build the rows and fill the value box. okPressed checks the key
 * and parses the value text by the type chosen in the combo, and it keeps the dialog open on bad
 * input. After OK, the caller reads the key, value and type through the getters.
 */
package t3.utils.docsview.dialogs;

import org.bson.types.Decimal128;
import org.bson.types.ObjectId;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

import com.mongodb.util.JSON;

import t3.utils.docsview.AddScope;
import t3.utils.document.Field;
import t3.utils.document.FieldType;
import t3.utils.gui.preferences.DialogHelper;
import t3.utils.mongo.DocumentHelper;
import t3.utils.swt.LayoutBuilder;
import t3.utils.swt.LayoutDataBuilder;

/**
 * Asks for the type and value of a field, and for a new field its key. Numbers, strings, booleans
 * and ObjectIds are entered as text, the other types (documents, arrays, dates...) as MongoDB's
 * JSON.
 */
public class FieldValueDialog extends Dialog {
    /**
     * Shown in a read-only "Field:" row; an empty path leaves that row out.
     */
    private String path;
    private Object defaultValue;
    private FieldType fieldType;
    private boolean askKey;
    /**
     * When false the type combo is disabled, so the type given to openFor is the only one
     * possible.
     */
    private boolean typeChoice;
    private Text keyText;
    private Combo typeCombo;
    private Text valueText;
    /**
     * key and value are set only by a successful okPressed; key stays null when no key was asked
     * for.
     */
    private String key;
    private Object value;

    public FieldValueDialog(Shell shell, DocumentHelper helper, Object editorSettings) {
        super(shell);
        // Resizable so the multi-line value box, which grabs both directions, can grow with the
        // shell.
        setShellStyle(getShellStyle() | SWT.RESIZE);
    }

    /**
     * @param path where the value goes
     * @param askKey whether the key of a new field is asked for
     * @param typeChoice whether the type may be changed
     * @return Window.OK when a value was entered
     */
    public int openFor(Field field, String path, Object defaultValue, FieldType type, boolean askKey, boolean typeChoice) {
        this.path = path;
        this.defaultValue = defaultValue;
        // A null type falls back to STRING, so the combo always has a selection and format and
        // parse have a case to use.
        this.fieldType = type == null ? FieldType.STRING : type;
        this.askKey = askKey;
        this.typeChoice = typeChoice;
        // With JFace's default blocking, open() returns only once the dialog is closed, with OK or
        // CANCEL as its code.
        return open();
    }

    @Override
    protected void configureShell(Shell shell) {
        super.configureShell(shell);
        shell.setText(askKey ? "Add Field" : "Field Value");
    }

    @Override
    protected Control createDialogArea(Composite parent) {
        Composite area = (Composite) super.createDialogArea(parent);
        area.setLayout(LayoutBuilder.grid().numColumns(2).create());
        if (!path.isEmpty()) {
            new Label(area, SWT.NONE).setText("Field:");
            new Label(area, SWT.NONE).setText(path);
        }
        if (askKey) {
            new Label(area, SWT.NONE).setText("Key:");
            keyText = new Text(area, SWT.BORDER);
            keyText.setLayoutData(LayoutDataBuilder.fillDefaults().grab(true, false).create());
        }
        new Label(area, SWT.NONE).setText("Type:");
        typeCombo = new Combo(area, SWT.DROP_DOWN | SWT.READ_ONLY);
        // Items are added in FieldType.values() order, so an item's index equals the enum ordinal;
        // select below and okPressed both rely on that, e.g. INT32 is item 12.
        for (FieldType type : FieldType.values()) {
            typeCombo.add(type.getDisplayName());
        }
        typeCombo.select(fieldType.ordinal());
        typeCombo.setEnabled(typeChoice);
        new Label(area, SWT.NONE).setText("Value:");
        valueText = new Text(area, SWT.BORDER | SWT.MULTI | SWT.WRAP | SWT.V_SCROLL);
        valueText.setLayoutData(LayoutDataBuilder.fillDefaults().grab(true, true).sizeHint(360, 80).create());
        valueText.setText(format(fieldType, defaultValue));
        return area;
    }

    @Override
    protected void okPressed() {
        // Maps the combo index back to the enum through the same values() order used to fill it.
        FieldType type = FieldType.values()[typeCombo.getSelectionIndex()];
        if (askKey) {
            String newKey = keyText.getText().trim();
            // The key is trimmed first, so " x " is stored as "x"; "a.b", "$set" and blank keys
            // are refused.
            if (newKey.isEmpty() || newKey.contains(".") || newKey.startsWith("$")) {
                DialogHelper.showWarning(getShell(), "Field Value", "Please enter a key without dots that does not start with $.");
                // Returning without super.okPressed keeps the dialog open for another try.
                return;
            }
            key = newKey;
        }
        try {
            // Any RuntimeException from parsing, such as a NumberFormatException for "4x" as
            // Int32, becomes a warning and the dialog stays open.
            value = parse(type, valueText.getText());
        } catch (RuntimeException e) {
            DialogHelper.showWarning(getShell(), "Field Value", "This is no " + type.getDisplayName() + " value: " + valueText.getText());
            return;
        }
        // The type is stored only after the text parsed, so getFieldType gives the chosen type
        // only after OK.
        fieldType = type;
        super.okPressed();
    }

    /**
     * Turns a value into the text the value box shows: plain toString for scalars and ObjectIds,
     * nothing for NULL, MongoDB JSON for the other types; a null value always gives "".
     */
    private static String format(FieldType type, Object value) {
        switch (type) {
        case STRING:
        case INT32:
        case INT64:
        case DOUBLE:
        case DECIMAL128:
        case BOOLEAN:
        case OBJECT_ID:
            return value == null ? "" : String.valueOf(value);
        case NULL:
            return "";
        default:
            return value == null ? "" : JSON.serialize(value);
        }
    }

    /**
     * Reverses format for the chosen type. STRING keeps the text untrimmed, number types trim
     * first (" 42 " as Int32 gives 42), NULL ignores the text, and the other types go through
     * MongoDB's JSON parser.
     */
    private static Object parse(FieldType type, String text) {
        switch (type) {
        case STRING:
            return text;
        case INT32:
            return Integer.valueOf(text.trim());
        case INT64:
            return Long.valueOf(text.trim());
        case DOUBLE:
            return Double.valueOf(text.trim());
        case DECIMAL128:
            return Decimal128.parse(text.trim());
        case BOOLEAN:
            // Boolean.valueOf would turn any other text into false, so only an exact lowercase
            // "true" or "false" is accepted; "True" is refused.
            if (!text.trim().matches("true|false")) {
                throw new IllegalArgumentException(text);
            }
            return Boolean.valueOf(text.trim());
        case OBJECT_ID:
            return new ObjectId(text.trim());
        case NULL:
            return null;
        default:
            return JSON.parse(text);
        }
    }

    public FieldType getFieldType() {
        return fieldType;
    }

    public Object getValue() {
        return value;
    }

    /**
     * The key of the new field, when it was asked for.
     */
    public String getKey() {
        return key;
    }

    /**
     * Always CURRENT_DOCUMENT.
     */
    public AddScope getAddScope() {
        return AddScope.CURRENT_DOCUMENT;
    }
}
