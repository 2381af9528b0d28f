/*
 * Forwards a selection of the cancel control to the view's cancelOperation, and keeps no state
 * besides that view.
 */
package t3.sync.view;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

/**
 * Cancels the running operation.
 */
class CancelOperationListener extends SelectionAdapter {

  private final SyncViewContainer view;

  CancelOperationListener(SyncViewContainer view) {
    this.view = view;
  }

  @Override
  public void widgetSelected(SelectionEvent e) {
    view.cancelOperation();
  }
}
