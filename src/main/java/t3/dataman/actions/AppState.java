package t3.dataman.actions;

import t3.utils.AppCore;
import t3.utils.connman.ConnectionStore;

/**
 * What the program keeps between runs: the saved connections, in "connections.xml" in the app
 * directory.
 */
public class AppState {
    /**
     * Made on first use, in getInstance.
     */
    private static AppState instance;

    private final ConnectionStore connectionStore;

    private AppState() {
        connectionStore = new ConnectionStore(AppCore.resolveAppFile("connections.xml"));
    }

    /**
     * Synchronized so that concurrent first calls make only one instance and one ConnectionStore.
     */
    public static synchronized AppState getInstance() {
        if (instance == null) {
            instance = new AppState();
        }
        return instance;
    }

    public ConnectionStore getConnectionStore() {
        return connectionStore;
    }

    public void save() {
        connectionStore.save();
    }
}
