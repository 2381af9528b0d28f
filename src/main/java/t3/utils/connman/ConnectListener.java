/*
 * Handles the Connect menu item by logging the action with the usage tracker and then calling
 * connectSelected, so the event is logged even when no row is selected or the license refuses.
 */
package t3.utils.connman;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

import t3.utils.tracking.UsageTracker;

class ConnectListener extends SelectionAdapter {
      final ConnectionManagerWindow owner;

      ConnectListener(ConnectionManagerWindow owner) {
        this.owner = owner;
      }

    @Override
    public void widgetSelected(SelectionEvent e) {
          UsageTracker.INSTANCE.logOpenedConnectionFromConnectionManagerList();
          owner.connectSelected();
      }
}
