package t3.sync.view;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

/**
 * Shows or hides the rows of source documents that have no target.
 */
class NoTargetFilterListener extends SelectionAdapter {

  private final SyncViewContainer view;

  NoTargetFilterListener(SyncViewContainer view) {
    this.view = view;
  }

  @Override
  public void widgetSelected(SelectionEvent e) {
    // Shares the row-type filter with the differing and no-source toggles.
    view.applyTypeFilter();
  }
}
