package t3.utils.options;

import t3.sqlnosql.schema.SqlType;

/**
 * The SQL column a document field is exported to.
 */
public class ColumnInfo {
    public String name;
    /**
     * Derived from the field's BSON type by SqlExportSpec.getColumnInfo.
     */
    public SqlType sqlType;

    public ColumnInfo(String name, SqlType sqlType) {
        this.name = name;
        this.sqlType = sqlType;
    }
}
