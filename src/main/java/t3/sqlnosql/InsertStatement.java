package t3.sqlnosql;

import java.util.List;
import java.util.stream.Collectors;

import t3.sqlnosql.schema.SqlValue;

/**
 * An INSERT into a table's columns, bound to one row of values at a time.
 */
public class InsertStatement {
    private final String head;

    InsertStatement(String qualifiedTable, List<String> quotedColumns) {
        // Table and columns are joined as given, so they must come already qualified and quoted.
        this.head = "INSERT INTO " + qualifiedTable + " (" + String.join(", ", quotedColumns) + ") VALUES (";
    }

    public StatementBuilder.Statement bind(List<SqlValue> row) {
        String values = row.stream().map(SqlValue::toSqlLiteral).collect(Collectors.joining(", "));
        // Each row makes e.g. "INSERT INTO s.t (a, b) VALUES (<literal>, <literal>);\n".
        return () -> head + values + ");\n";
    }
}
