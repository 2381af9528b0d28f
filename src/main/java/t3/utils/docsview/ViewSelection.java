package t3.utils.docsview;

import java.util.Optional;

import t3.utils.docsview.tableview.TableView;
import t3.utils.document.Field;

/**
 * What is selected in a pane: a field, the document it belongs to and, when the pane shows a
 * table, that table.
 */
public class ViewSelection {
    /**
     * Neither this nor the document field is checked for null.
     */
    private final Field selectedField;
    private final Field selectedDocumentField;
    /**
     * Null when the pane shows no table; getTableView wraps it in an Optional.
     */
    private final TableView tableView;

    public ViewSelection(Field selectedField, Field selectedDocumentField, TableView tableView) {
        this.selectedField = selectedField;
        this.selectedDocumentField = selectedDocumentField;
        this.tableView = tableView;
    }

    public Field getSelectedField() {
        return selectedField;
    }

    public Field getSelectedDocumentField() {
        return selectedDocumentField;
    }

    public Optional<TableView> getTableView() {
        return Optional.ofNullable(tableView);
    }
}
