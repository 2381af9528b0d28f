/*
 * Closable connection handle that can report whether it is already closed.
 */
package t3.utils.connman;

public interface ConnectionHandle extends AutoCloseable {
    boolean isClosed();
}
