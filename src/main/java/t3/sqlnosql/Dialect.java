package t3.sqlnosql;

/**
 * The SQL database a script is written for.
 */
public enum Dialect {
    POSTGRESQL;

    /**
     * Every call gives a new builder.
     */
    public StatementBuilder createStatementBuilder() {
        return new StatementBuilder();
    }
}
