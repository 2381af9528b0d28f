/*
 * Empty package-private class that declares no fields or methods.
 */
package t3.utils.sqlmongo;

class EmptyPlaceholder {
}
