/*
 * On each selection, asks the view to apply its field filter again; the view decides which fields
 * show.
 */
package t3.sync.view;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

/**
 * Shows all fields, or only those that differ.
 */
class DifferingFieldsFilterListener extends SelectionAdapter {

  private final SyncViewContainer view;

  DifferingFieldsFilterListener(SyncViewContainer view) {
    this.view = view;
  }

  @Override
  public void widgetSelected(SelectionEvent e) {
    view.applyFieldFilter();
  }
}
