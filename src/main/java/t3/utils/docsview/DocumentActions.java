/*
 * Static entry points for the edit actions of a documents view. Each asks the user on the given
 * shell, by a confirmation, an input dialog or a FieldValueDialog, and returns false or null
 * without calling the controller when the user cancels or nothing would change. Otherwise it hands
 * the change to the DocumentsController, which writes it on its own thread and reports to the
 * DocsViewClient; the confirm helpers at the end only ask and change nothing.
 */
package t3.utils.docsview;

import java.util.ArrayList;
import java.util.function.Consumer;

import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.widgets.Shell;

import t3.utils.connman.Connection;
import t3.utils.data.DocumentConverter;
import t3.utils.docsview.dialogs.FieldValueDialog;
import t3.utils.document.ArrayField;
import t3.utils.document.ContainerField;
import t3.utils.document.Document;
import t3.utils.document.Field;
import t3.utils.gui.preferences.DialogHelper;
import t3.utils.mongo.DocumentHelper;

/**
 * The edit actions of a view of documents: each asks the user what to do, then hands the change to
 * the DocumentsController. Each returns whether it started the change.
 */
public final class DocumentActions {

    /**
     * Only static methods are offered, so no instance is made.
     */
    private DocumentActions() {
    }

    /**
     * Whether a change may skip reading the document back; it never does.
     */
    public static boolean isLightweight(Shell shell) {
        // Returns false for any shell, so addField and addElement always pass false as addKey's
        // lightweight argument.
        return false;
    }

    /**
     * @param done told the error, or null, once the document is deleted
     * @return whether the deletion was started
     */
    public static boolean deleteDocument(Connection connection, String database, String collection,
            DocsViewClient client, Document document, DocumentsController controller, DocumentHelper helper,
            Shell shell, Consumer<Throwable> done) {
        Object id = document.getId(helper);
        // A document without an id returns false at once, before any dialog, because of the
        // short-circuit; done is not called whenever false is returned.
        if (id == null || !DialogHelper.openConfirm(shell, "Delete Document",
                "Delete the document with _id '" + helper.formatId(id) + "' from " + database + "." + collection + "?")) {
            return false;
        }
        // done is called from the controller's delete thread, not the UI thread, with null on
        // success or the exception.
        controller.deleteDocument(connection, database, collection, id, done);
        return true;
    }

    public static boolean editValue(Connection connection, String database, String collection, DocsViewClient client,
            Field field, Object value, Shell shell, DocumentsController controller, DocumentHelper helper,
            Object editorSettings) {
        // A whole document is not edited as one value, so no dialog opens.
        if (field instanceof Document) {
            return false;
        }
        FieldValueDialog dialog = new FieldValueDialog(shell, helper, editorSettings);
        // With no value given, the dialog starts from the field as it would be written back, so a
        // container shows as an object and an array as a list, without placeholders.
        if (dialog.openFor(field, field.getPath(), value != null ? value : DocumentConverter.toValue(field),
                field.getType(), false, true) != Window.OK) {
            return false;
        }
        // The change goes out as a $set of the field's dotted path to the dialog's value.
        return controller.setValue(connection, database, collection, client, field, dialog.getFieldType(), dialog.getValue());
    }

    public static boolean renameKey(Connection connection, String database, String collection, DocsViewClient client,
            Field field, String newName, Shell shell, DocumentsController controller, DocumentHelper helper,
            Object editorSettings) {
        // A null name means ask the user. The validator rejects blank keys, keys with a dot and
        // keys starting with $: "a.b" is refused, while " x " passes and is trimmed to "x".
        if (newName == null) {
            InputDialog dialog = new InputDialog(shell, "Rename Key", "New key of '" + field.getPath() + "':", field.getName(),
                    text -> text.trim().isEmpty() || text.contains(".") || text.startsWith("$")
                            ? "Please enter a key without dots that does not start with $." : null);
            if (dialog.open() != Window.OK) {
                return false;
            }
            newName = dialog.getValue().trim();
        }
        // An unchanged name makes no database call; only a name typed in the dialog is trimmed
        // first, a name passed in is compared as it is.
        if (newName.equals(field.getName())) {
            return false;
        }
        return controller.renameField(connection, database, collection, client, field, newName);
    }

    /**
     * @return the key of the field being added, or null when none is
     */
    public static String addField(Connection connection, String database, String collection, DocsViewClient client,
            ContainerField container, String key, Shell shell, DocumentsController controller, DocumentHelper helper,
            Object editorSettings) {
        FieldValueDialog dialog = new FieldValueDialog(shell, helper, editorSettings);
        // The dialog is opened for the container with an empty initial value and no type.
        if (dialog.openFor(container, container.getPath(), "", null, true, true) != Window.OK) {
            return null;
        }
        Field field = new Field(dialog.getKey(), dialog.getFieldType(), dialog.getValue());
        // The position is the current field count, placing the new key after all existing ones,
        // with an empty key path; the dialog's key is returned only when the controller starts the
        // change.
        return controller.addKey(connection, database, collection, client, container, new ArrayList<>(),
                container.getFields().size(), field, dialog.getAddScope(), null, isLightweight(shell)) ? dialog.getKey() : null;
    }

    public static boolean addElement(Connection connection, String database, String collection,
            DocsViewClient client, ArrayField array, Shell shell, DocumentsController controller,
            DocumentHelper helper, Object editorSettings) {
        FieldValueDialog dialog = new FieldValueDialog(shell, helper, editorSettings);
        if (dialog.openFor(array, array.getPath(), "", null, false, true) != Window.OK) {
            return false;
        }
        // The element is named by the current size: in an array of 3 it is "[3]", matching the
        // $push that appends it at the end.
        Field element = new Field("[" + array.getSize() + "]", dialog.getFieldType(), dialog.getValue());
        return controller.addKey(connection, database, collection, client, array, new ArrayList<>(), array.getSize(),
                element, dialog.getAddScope(), null, isLightweight(shell));
    }

    public static boolean removeField(Connection connection, String database, String collection,
            DocsViewClient client, Field field, Shell shell, DocumentsController controller) {
        // Only after confirmation is the field removed, by an $unset of its path.
        if (!DialogHelper.openConfirm(shell, "Remove Field", "Remove the field '" + field.getPath() + "'?")) {
            return false;
        }
        return controller.removeField(connection, database, collection, client, field);
    }

    /**
     * true asks about the last element, false about the first; nothing is removed here.
     */
    public static boolean confirmRemoveEdgeElement(Shell shell, boolean last) {
        return DialogHelper.openConfirm(shell, "Remove Element",
                "Remove the " + (last ? "last" : "first") + " element of the array?");
    }

    public static boolean confirmRemoveElement(Shell shell, String name) {
        // The name is shown as given, such as "[2]".
        return DialogHelper.openConfirm(shell, "Remove Element", "Remove the element " + name + " of the array?");
    }
}
