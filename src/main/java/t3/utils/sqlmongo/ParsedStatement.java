package t3.utils.sqlmongo;

/**
 * A statement result that needs preparing once it has been picked at the cursor.
 */
public interface ParsedStatement {
    /**
     * This runs once the statement has been picked, not when the result is built.
     */
    void prepare();
}
