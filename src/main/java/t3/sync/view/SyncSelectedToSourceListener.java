package t3.sync.view;

import static t3.utils.compare.Location.TARGET;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

/**
 * Copies the items selected in the target tree to the source.
 */
class SyncSelectedToSourceListener extends SelectionAdapter {

  private final SyncViewContainer view;

  SyncSelectedToSourceListener(SyncViewContainer view) {
    this.view = view;
  }

  @Override
  public void widgetSelected(SelectionEvent e) {
    // TARGET names the side whose selection is copied.
    view.copySelectedItems(TARGET);
  }
}
