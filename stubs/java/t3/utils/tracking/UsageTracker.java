/*
 * Stand-in for the usage analytics service, which can't be had here. It sends nothing anywhere and
 * only writes each event to the debug log.
 */
package t3.utils.tracking;

import org.pmw.tinylog.Logger;

public enum UsageTracker {
    INSTANCE;

    public void logOpenedConnectionFromConnectionManagerList() {
        Logger.debug("Usage: opened a connection from the connection manager list");
    }

    public void logNonCommercialRestrictionsOnConnectionsDialogShown(String origin, String result) {
        Logger.debug("Usage: connection limit dialog shown from {0}, result {1}", origin, result);
    }
}
