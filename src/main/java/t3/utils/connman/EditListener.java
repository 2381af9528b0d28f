/*
 * Forwards the Edit menu item to editSelected, which edits the first selected row and saves the
 * application state on success.
 */
package t3.utils.connman;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

class EditListener extends SelectionAdapter {
      final ConnectionManagerWindow owner;

      EditListener(ConnectionManagerWindow owner) {
        this.owner = owner;
      }

    @Override
    public void widgetSelected(SelectionEvent e) {
          owner.editSelected();
      }
}
