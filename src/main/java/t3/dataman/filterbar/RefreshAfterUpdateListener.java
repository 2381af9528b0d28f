package t3.dataman.filterbar;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

/**
 * On selection, has the owning FilterPanel update its state first and then refresh, in that order.
 */
class RefreshAfterUpdateListener extends SelectionAdapter {
  final FilterPanel owner;

  RefreshAfterUpdateListener(FilterPanel owner) {
    super();
    this.owner = owner;
  }

  @Override
  public void widgetSelected(SelectionEvent event) {
    owner.updateState();
    owner.refresh();
  }
}
