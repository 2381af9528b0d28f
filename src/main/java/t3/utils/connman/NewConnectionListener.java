/*
 * Forwards the New Connection tool item to onNewConnection, which may first show the license limit
 * dialog to non-commercial users.
 */
package t3.utils.connman;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

class NewConnectionListener extends SelectionAdapter {
    final ConnectionManagerWindow owner;

    NewConnectionListener(ConnectionManagerWindow window) {
        owner = window;
    }

    @Override
    public void widgetSelected(SelectionEvent e) {
        owner.onNewConnection();
    }
}
