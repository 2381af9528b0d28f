/*
 * Moves the view one page forward by loading from the current offset plus the page size.
 */
package t3.sync.view;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

/**
 * Shows the page after the current one.
 */
class NextPageListener extends SelectionAdapter {

  private final SyncViewContainer view;

  NextPageListener(SyncViewContainer view) {
    this.view = view;
  }

  @Override
  public void widgetSelected(SelectionEvent e) {
    // With offset 40 and page size 20, this loads rows from offset 60, keeping the size unchanged.
    view.loadPage(view.pageOffset + view.pageSize, view.pageSize);
  }
}
