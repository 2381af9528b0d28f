/*
 * Starts a "Sync all" that copies from the source side by passing SOURCE to the view, which
 * decides which documents are copied.
 */
package t3.sync.view;

import static t3.utils.compare.Location.SOURCE;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

/**
 * Copies all differing source documents to the target.
 */
class SyncAllToTargetListener extends SelectionAdapter {

  private final SyncViewContainer view;

  SyncAllToTargetListener(SyncViewContainer view) {
    this.view = view;
  }

  @Override
  public void widgetSelected(SelectionEvent e) {
    view.syncAll(SOURCE);
  }
}
