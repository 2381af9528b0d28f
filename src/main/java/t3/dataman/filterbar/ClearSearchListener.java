/*
 * Passes each selection on its widget to the owning FilterPanel's clearSearch, holding only the
 * panel reference given at construction.
 */
package t3.dataman.filterbar;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

class ClearSearchListener extends SelectionAdapter {
  final FilterPanel owner;

  ClearSearchListener(FilterPanel owner) {
    super();
    this.owner = owner;
  }

  @Override
  public void widgetSelected(SelectionEvent event) {
    owner.clearSearch();
  }
}
