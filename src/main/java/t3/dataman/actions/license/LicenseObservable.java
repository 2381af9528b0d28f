package t3.dataman.actions.license;

import java.util.Observable;

/**
 * Tells its observers that the licences changed.
 */
@SuppressWarnings("deprecation")
public class LicenseObservable extends Observable {

    @Override
    public void notifyObservers() {
        setChanged();
        super.notifyObservers();
    }
}
