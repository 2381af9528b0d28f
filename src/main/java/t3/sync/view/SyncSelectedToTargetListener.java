package t3.sync.view;

import static t3.utils.compare.Location.SOURCE;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

/**
 * Copies the items selected in the source tree to the target.
 */
class SyncSelectedToTargetListener extends SelectionAdapter {

  private final SyncViewContainer view;

  SyncSelectedToTargetListener(SyncViewContainer view) {
    this.view = view;
  }

  @Override
  public void widgetSelected(SelectionEvent e) {
    // SOURCE names the side whose selection is copied.
    view.copySelectedItems(SOURCE);
  }
}
