/*
 * Passes each selection on its widget to the owning FilterPanel's applyFilters and keeps only that
 * panel reference.
 */
package t3.dataman.filterbar;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

class ApplyListener extends SelectionAdapter {
  final FilterPanel owner;

  ApplyListener(FilterPanel owner) {
    super();
    this.owner = owner;
  }

  @Override
  public void widgetSelected(SelectionEvent event) {
    owner.applyFilters();
  }
}
