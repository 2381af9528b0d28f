package t3.sqlnosql.schema;

import java.util.ArrayList;
import java.util.List;

/**
 * A table's columns, in order, and its primary key.
 */
public class Table {
    private final String name;
    /**
     * Insertion order is the column order that getColumn(index) relies on.
     */
    private final List<Column> columns = new ArrayList<>();
    private String primaryKey;

    public Table(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /**
     * There is no check for an existing column of this name; use hasColumn to avoid duplicates.
     */
    public Column addColumn(String name, SqlType type) {
        Column column = new Column(name, type);
        columns.add(column);
        return column;
    }

    public boolean hasColumn(String name) {
        return columns.stream().anyMatch(column -> column.getName().equals(name));
    }

    public Column getColumn(int index) {
        return columns.get(index);
    }

    public List<Column> getColumns() {
        // The live list: changes made through it change the table.
        return columns;
    }

    /**
     * The name of the primary key column, or null when the table has none.
     */
    public String getPrimaryKey() {
        return primaryKey;
    }

    public void setPrimaryKey(String columnName) {
        this.primaryKey = columnName;
    }
}
