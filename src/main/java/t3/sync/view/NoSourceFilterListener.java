package t3.sync.view;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

/**
 * Shows or hides the rows of target documents that have no source.
 */
class NoSourceFilterListener extends SelectionAdapter {

  private final SyncViewContainer view;

  NoSourceFilterListener(SyncViewContainer view) {
    this.view = view;
  }

  @Override
  public void widgetSelected(SelectionEvent e) {
    // Shares the row-type filter with the differing and no-target toggles.
    view.applyTypeFilter();
  }
}
