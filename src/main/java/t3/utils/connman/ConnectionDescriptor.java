/*
 * Mutable holder for a connection's name and kind, plus an optional document that defaults to
 * null.
 */
package t3.utils.connman;

import t3.utils.document.CustomDocument;

public class ConnectionDescriptor {
    public String name;
    public ConnectionKind kind;
    public CustomDocument document = null;
}
