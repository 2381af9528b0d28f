/*
 * Kinds a connection can have: collection, view or other.
 */
package t3.utils.connman;

public enum ConnectionKind {
    COLLECTION,
    VIEW,
    OTHER;
}
