/*
 * Forwards a menu selection to the owner's cloneSelected, which acts only on exactly one selected
 * row and may first show the license limit dialog.
 */
package t3.utils.connman;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

class CloneListener extends SelectionAdapter {
      final ConnectionManagerWindow owner;

      CloneListener(ConnectionManagerWindow owner) {
        this.owner = owner;
      }

    @Override
    public void widgetSelected(SelectionEvent e) {
          owner.cloneSelected();
      }
}
