package t3.utils.docsview;

import java.util.function.Consumer;

import org.eclipse.swt.widgets.Shell;

import t3.utils.connman.Connection;
import t3.utils.document.ArrayField;
import t3.utils.document.ContainerField;
import t3.utils.document.Document;
import t3.utils.document.Field;
import t3.utils.gui.preferences.DialogHelper;
import t3.utils.mongo.DocumentHelper;

/**
 * The edit actions of a view of documents: each asks the user what to do, then hands the change to
 * the DocumentsController. Editing is not available yet: the actions tell the user so and start
 * nothing.
 */
public final class DocumentActions {
    private static final String NOT_AVAILABLE = "Editing documents in this view is not available yet.";

    private DocumentActions() {
    }

    private static boolean notAvailable(Shell shell, String title) {
        DialogHelper.openInformation(shell, title, NOT_AVAILABLE);
        return false;
    }

    /**
     * Whether a change may skip reading the document back; it never does.
     */
    public static boolean isLightweight(Shell shell) {
        return false;
    }

    /**
     * @param done told the error, or null, once the document is deleted
     * @return whether the deletion was started
     */
    public static boolean deleteDocument(Connection connection, String database, String collection,
            DocsViewClient client, Document document, DocumentsController controller, DocumentHelper helper,
            Shell shell, Consumer<Throwable> done) {
        return notAvailable(shell, "Delete Document");
    }

    public static boolean editValue(Connection connection, String database, String collection, DocsViewClient client,
            Field field, Object value, Shell shell, DocumentsController controller, DocumentHelper helper,
            Object editorSettings) {
        return notAvailable(shell, "Edit Value");
    }

    public static boolean renameKey(Connection connection, String database, String collection, DocsViewClient client,
            Field field, String newName, Shell shell, DocumentsController controller, DocumentHelper helper,
            Object editorSettings) {
        return notAvailable(shell, "Rename Key");
    }

    /**
     * @return the key of the field being added, or null when none is
     */
    public static String addField(Connection connection, String database, String collection, DocsViewClient client,
            ContainerField container, String key, Shell shell, DocumentsController controller, DocumentHelper helper,
            Object editorSettings) {
        notAvailable(shell, "Add Field");
        return null;
    }

    public static boolean addElement(Connection connection, String database, String collection,
            DocsViewClient client, ArrayField array, Shell shell, DocumentsController controller,
            DocumentHelper helper, Object editorSettings) {
        return notAvailable(shell, "Add Element");
    }

    public static boolean removeField(Connection connection, String database, String collection,
            DocsViewClient client, Field field, Shell shell, DocumentsController controller) {
        return notAvailable(shell, "Remove Field");
    }

    public static boolean confirmRemoveEdgeElement(Shell shell, boolean last) {
        return DialogHelper.openConfirm(shell, "Remove Element",
                "Remove the " + (last ? "last" : "first") + " element of the array?");
    }

    public static boolean confirmRemoveElement(Shell shell, String name) {
        return DialogHelper.openConfirm(shell, "Remove Element", "Remove the element " + name + " of the array?");
    }
}
