/*
 * Predicate that decides which elements ConnectionTable underlines.
 */
package t3.utils.connman;

public interface RowFilter {
	boolean matches(Object element);
}
