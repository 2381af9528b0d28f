package t3.dataman.filterbar;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

/**
 * Hands each selection on its widget to the owning FilterPanel's resetFilters and keeps only that
 * reference.
 */
class ResetFiltersListener extends SelectionAdapter {
  final FilterPanel owner;

  ResetFiltersListener(FilterPanel owner) {
    super();
    this.owner = owner;
  }

  @Override
  public void widgetSelected(SelectionEvent event) {
    owner.resetFilters();
  }
}
