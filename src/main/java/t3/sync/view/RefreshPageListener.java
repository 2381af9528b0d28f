package t3.sync.view;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

/**
 * Reads and compares the documents of the current page again.
 */
class RefreshPageListener extends SelectionAdapter {

  private final SyncViewContainer view;

  RefreshPageListener(SyncViewContainer view) {
    this.view = view;
  }

  @Override
  public void widgetSelected(SelectionEvent e) {
    view.refresh();
  }
}
