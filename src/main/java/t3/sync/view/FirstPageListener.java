/*
 * Reloads the view from row offset 0 with the current page size, so the first page shows again
 * whatever page was showing.
 */
package t3.sync.view;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

/**
 * Shows the first page.
 */
class FirstPageListener extends SelectionAdapter {

  private final SyncViewContainer view;

  FirstPageListener(SyncViewContainer view) {
    this.view = view;
  }

  @Override
  public void widgetSelected(SelectionEvent e) {
    view.loadPage(0, view.pageSize);
  }
}
