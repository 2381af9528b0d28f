package t3.utils.docsview;

import java.util.Optional;

import t3.utils.document.FieldType;

/**
 * A column of a table view: the key it shows and, where all values share one, their type.
 */
public interface TableColumnInfo {
    String getName();

    /**
     * Empty when the column's values don't all share one type.
     */
    Optional<FieldType> getFieldType();
}
