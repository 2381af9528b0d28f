package t3.dataman.filterbar;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

/**
 * Triggers the owning FilterPanel's refresh on every selection of its widget, holding only the
 * panel reference.
 */
class RefreshButtonListener extends SelectionAdapter {
  final FilterPanel owner;

  RefreshButtonListener(FilterPanel owner) {
    super();
    this.owner = owner;
  }

  @Override
  public void widgetSelected(SelectionEvent event) {
    owner.refresh();
  }
}
