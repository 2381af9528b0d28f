package t3.sync.view;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

/**
 * Shows or hides the rows of documents found on both sides.
 */
class DifferingDocumentsFilterListener extends SelectionAdapter {

  private final SyncViewContainer view;

  DifferingDocumentsFilterListener(SyncViewContainer view) {
    this.view = view;
  }

  @Override
  public void widgetSelected(SelectionEvent e) {
    // Shares the row-type filter with the no-source and no-target toggles.
    view.applyTypeFilter();
  }
}
