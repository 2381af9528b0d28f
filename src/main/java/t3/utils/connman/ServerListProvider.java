/*
 * Functional interface that supplies a raw list of servers on demand.
 */
package t3.utils.connman;

import java.util.List;

@FunctionalInterface
public interface ServerListProvider {
    List getServers();
}
