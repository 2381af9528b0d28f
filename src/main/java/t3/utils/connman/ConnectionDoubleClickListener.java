/*
 * Turns a double-click on the connections table into a connect attempt, logging it with the usage
 * tracker first; connectSelected does nothing further when no row is selected.
 */
package t3.utils.connman;

import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;

import t3.utils.tracking.UsageTracker;

class ConnectionDoubleClickListener extends MouseAdapter {
      final ConnectionManagerWindow owner;

      ConnectionDoubleClickListener(ConnectionManagerWindow owner) {
        this.owner = owner;
      }

    @Override
    public void mouseDoubleClick(MouseEvent e)
      {
          UsageTracker.INSTANCE.logOpenedConnectionFromConnectionManagerList();
          owner.connectSelected();
      }
}
