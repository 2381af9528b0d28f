package t3.dataman.filterbar;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

import t3.utils.docsview.FilterTarget;

/**
 * Adds a FilterTarget.VALUE filter through the owning FilterPanel each time its widget is
 * selected; the panel builds the filter.
 */
class ValueFilterListener extends SelectionAdapter {
  final FilterPanel owner;

  ValueFilterListener(FilterPanel owner) {
    super();
    this.owner = owner;
  }

  @Override
  public void widgetSelected(SelectionEvent event) {
    owner.addFilter(FilterTarget.VALUE);
  }
}
