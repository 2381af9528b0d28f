/*
 * Holds a column's name and SQL type, which are fixed at construction, and two flags that can be
 * changed later.
 */
package t3.sqlnosql.schema;

/**
 * A column of a table: nullable and not auto-incremented unless set.
 */
public class Column {
    private final String name;
    private final SqlType type;
    /**
     * New columns allow NULL until something marks them otherwise.
     */
    private boolean nullable = true;
    private boolean autoIncrement = false;

    public Column(String name, SqlType type) {
        this.name = name;
        this.type = type;
    }

    public String getName() {
        return name;
    }

    public SqlType getType() {
        return type;
    }

    public boolean isNullable() {
        return nullable;
    }

    public void setNullable(boolean nullable) {
        this.nullable = nullable;
    }

    public boolean isAutoIncrement() {
        return autoIncrement;
    }

    public void setAutoIncrement(boolean autoIncrement) {
        this.autoIncrement = autoIncrement;
    }
}
