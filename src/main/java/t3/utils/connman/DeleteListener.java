/*
 * Forwards the Delete menu item to deleteSelected, which asks for confirmation and then deletes
 * every selected row by id.
 */
package t3.utils.connman;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

class DeleteListener extends SelectionAdapter {
      final ConnectionManagerWindow owner;

      DeleteListener(ConnectionManagerWindow owner) {
        this.owner = owner;
      }

    @Override
    public void widgetSelected(SelectionEvent e) {
          owner.deleteSelected();
      }
}
