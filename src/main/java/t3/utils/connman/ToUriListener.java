/*
 * Forwards the To URI menu item to onToUriRequested, a hook whose body in the window is empty
 * unless a subclass overrides it.
 */
package t3.utils.connman;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

class ToUriListener extends SelectionAdapter
          {
        final ConnectionManagerWindow owner;

        ToUriListener(ConnectionManagerWindow owner)
        {
            this.owner = owner;
        }

        @Override
        public void widgetSelected(SelectionEvent e)
          {
              owner.onToUriRequested();
          }
      }
