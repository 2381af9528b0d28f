/*
 * Keyboard shortcuts for the connections table: Return logs the action and calls connectSelected,
 * while Delete or Backspace calls deleteSelected, which asks for confirmation before removing
 * anything; other keys are ignored.
 */
package t3.utils.connman;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;

import t3.utils.tracking.UsageTracker;

class ConnectionKeyListener extends KeyAdapter
      {
          final ConnectionManagerWindow owner;

          ConnectionKeyListener(ConnectionManagerWindow owner) {
            this.owner = owner;
        }

        @Override
        public void keyPressed(KeyEvent e)
          {
              if (e.keyCode == SWT.CR)
              {
                  UsageTracker.INSTANCE.logOpenedConnectionFromConnectionManagerList();
                  owner.connectSelected();
              }
              else if (e.keyCode == SWT.DEL || e.keyCode == SWT.BS)
                  owner.deleteSelected();
          }
      }
