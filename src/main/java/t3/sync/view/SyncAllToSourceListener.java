/*
 * Starts a "Sync all" that copies from the target side by passing TARGET to the view, which
 * decides which documents are copied.
 */
package t3.sync.view;

import static t3.utils.compare.Location.TARGET;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

/**
 * Copies all differing target documents to the source.
 */
class SyncAllToSourceListener extends SelectionAdapter {

  private final SyncViewContainer view;

  SyncAllToSourceListener(SyncViewContainer view) {
    this.view = view;
  }

  @Override
  public void widgetSelected(SelectionEvent e) {
    view.syncAll(TARGET);
  }
}
