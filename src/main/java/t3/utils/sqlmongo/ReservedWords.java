/*
 * Empty public class that declares no fields or methods.
 */
package t3.utils.sqlmongo;

public class ReservedWords {
}
