package t3.utils.docsview.tableview;

import java.util.List;

import t3.utils.docsview.TableColumnInfo;
import t3.utils.document.FieldType;

/**
 * Documents or array elements shown as a table, one column per key.
 */
public interface TableView {
    /**
     * The type of the elements of the array shown.
     */
    FieldType getListType();

    /**
     * The columns from the document down to the one selected.
     */
    ColumnPath getColumnPath();

    /**
     * One column for each step along the path; the last element is the selected column.
     */
    interface ColumnPath {
        List<TableColumnInfo> getElements();
    }
}
