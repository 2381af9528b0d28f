/*
 * Moves the view one page back, keeping the page size unchanged.
 */
package t3.sync.view;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

/**
 * Shows the page before the current one.
 */
class PreviousPageListener extends SelectionAdapter {

  private final SyncViewContainer view;

  PreviousPageListener(SyncViewContainer view) {
    this.view = view;
  }

  @Override
  public void widgetSelected(SelectionEvent e) {
    // Math.max keeps the offset from going below zero: offset 10 with size 20 loads from 0 rather
    // than from -10.
    view.loadPage(Math.max(0, view.pageOffset - view.pageSize), view.pageSize);
  }
}
