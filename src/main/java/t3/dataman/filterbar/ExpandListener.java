/*
 * Asks the owning FilterPanel to expand everything when its widget is selected and keeps no other
 * state.
 */
package t3.dataman.filterbar;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

class ExpandListener extends SelectionAdapter {
  final FilterPanel owner;

  ExpandListener(FilterPanel owner) {
    super();
    this.owner = owner;
  }

  @Override
  public void widgetSelected(SelectionEvent event) {
    owner.expandAll();
  }
}
