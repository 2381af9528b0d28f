/*
 * Callbacks a documents pane makes into the view that holds it: expanding and collapsing nodes in
 * a given tree viewer, reporting value, key and rename edits, selection and focus changes, saying
 * which display modes it supports, and checking JSON text.
 */
package t3.utils.docsview;

import java.util.List;

import org.eclipse.jface.viewers.TreeViewer;

import t3.utils.document.ArrayField;
import t3.utils.document.ContainerField;
import t3.utils.document.Document;
import t3.utils.document.Field;
import t3.utils.document.FieldType;
import t3.utils.json.ParseException;

/**
 * What the panes and trees of documents tell the view that holds them.
 */
public interface DocsViewPart {
    void expandDocument(Document document, TreeViewer treeViewer);

    void expandContainer(ContainerField field, TreeViewer treeViewer);

    void expandArray(ArrayField field, TreeViewer treeViewer);

    void collapseDocument(Document document, TreeViewer treeViewer);

    void collapseContainer(ContainerField field, TreeViewer treeViewer);

    void collapseArray(ArrayField field, TreeViewer treeViewer);

    void onFieldValueChanged(Field field, FieldType newType, Object newValue);

    /**
     * The parent, key path, position and scope match what DocumentsController.addKey takes for a
     * new key.
     */
    void onKeyAdded(Field parent, List<Field> keyPath, int position, String key, FieldType type, Object value, AddScope scope);

    void onFieldRenamed(Field field, String newName);

    void selectionChanged();

    boolean supportsTableView();

    boolean supportsTextView();

    boolean supportsInsertMode();

    void onFocusGained();

    void onFocusLost();

    /**
     * Bad text may be reported by throwing ParseException instead of returning false.
     */
    boolean validateJson(String json) throws ParseException;
}
