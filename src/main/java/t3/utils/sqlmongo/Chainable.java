/*
 * Gives access to a filter's chained counterpart, which $not returns instead of wrapping.
 */
package t3.utils.sqlmongo;

public interface Chainable {
    ObjectExpr getChained();

    default boolean hasChained() {
        return getChained() != null;
    }
}
