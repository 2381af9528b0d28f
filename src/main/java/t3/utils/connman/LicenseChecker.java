package t3.utils.connman;

import java.util.List;
import java.util.Observer;
import java.util.concurrent.CopyOnWriteArrayList;

import t3.utils.AppCore;

/**
 * The connection limit of a non-commercial licence (also "no licence"): only the first three saved
 * connections may be used; the rows past them are restricted. A commercial licence has no limit.
 * Listeners are told of every licence change.
 */
public class LicenseChecker {
    private static final int LIMIT = 3;

    /**
     * Held, not copied: the counts follow the store's list as connections are added, removed and
     * moved.
     */
    private final List<ConnectionInfo> connections;
    /**
     * Copy-on-write, so a listener may remove itself while being told of a change.
     */
    private final List<LicenseListener> listeners = new CopyOnWriteArrayList<>();
    @SuppressWarnings("deprecation")
    private final Observer licenseObserver = (observable, arg) -> {
        for (LicenseListener listener : listeners) {
            listener.licenseChanged(this);
        }
    };

    /**
     * Counts the given list of saved connections, in their order, as it changes.
     */
    public LicenseChecker(List<ConnectionInfo> connections) {
        this.connections = connections;
    }

    public boolean hasLimit() {
        return !AppCore.getActiveLicense().isCommercial();
    }

    public int getLimit() {
        return LIMIT;
    }

    /**
     * True when a non-commercial licence has used up its connections, so no new one may be added.
     */
    public boolean isNonCommercial() {
        // At the limit counts too: with three saved connections this is true, but
        // isLimitExceeded() is not.
        return hasLimit() && connections.size() >= LIMIT;
    }

    public boolean isLimitExceeded() {
        return hasLimit() && connections.size() > LIMIT;
    }

    /**
     * The position of the connection among the saved ones, -1 when it is not one of them.
     */
    public int indexOf(ConnectionInfo info) {
        // Compared by id, not by object; a null info gives -1.
        for (int i = 0; info != null && i < connections.size(); i++) {
            if (connections.get(i).getId().equals(info.getId())) {
                return i;
            }
        }
        return -1;
    }

    public boolean exceedsLimit(ConnectionInfo info) {
        // Index 3 and up: with five saved connections, the fourth and fifth are past the limit.
        return hasLimit() && indexOf(info) >= LIMIT;
    }

    public boolean isRestricted(ConnectionInfo info) {
        return exceedsLimit(info);
    }

    @SuppressWarnings("deprecation")
    public void addLicenseListener(LicenseListener listener) {
        // The app-wide observer is registered with the first listener and removed with the last,
        // so it is held only while someone listens.
        if (listeners.isEmpty()) {
            AppCore.getLicenseObservable().addObserver(licenseObserver);
        }
        listeners.add(listener);
    }

    @SuppressWarnings("deprecation")
    public void removeLicenseListener(LicenseListener listener) {
        listeners.remove(listener);
        if (listeners.isEmpty()) {
            AppCore.getLicenseObservable().deleteObserver(licenseObserver);
        }
    }
}
