package t3.utils.options.output;

import java.util.ArrayList;
import java.util.List;

import t3.sqlnosql.Dialect;
import t3.sqlnosql.schema.SqlType;
import t3.utils.document.Field;
import t3.utils.options.ColumnInfo;

/**
 * What a SQL export writes: the fields that become columns, the table and its schema, and the
 * statements written before the INSERTs.
 */
public class SqlExportSpec {
    public List<Field> fields = new ArrayList<>();
    public String tableName;
    public String schemaName;
    /**
     * A surrogate auto-increment key as the first column; without it _id is the primary key.
     */
    public boolean addPrimaryKey = false;
    public boolean dropTable = false;
    /**
     * By default the table is created but not dropped first.
     */
    public boolean createTable = true;

    public Dialect getDialect() {
        // Always PostgreSQL; the spec holds no dialect of its own.
        return Dialect.POSTGRESQL;
    }

    /**
     * The column of a field: its path with dots as underscores, e.g. "address.city" gives
     * "address_city", and the SQL type of its BSON type.
     */
    public ColumnInfo getColumnInfo(Field field) {
        // Only dots are replaced, so "a.b" and "a_b" both map to column a_b.
        return new ColumnInfo(field.getPath().replace('.', '_'), SqlType.forFieldType(field.getType()));
    }
}
