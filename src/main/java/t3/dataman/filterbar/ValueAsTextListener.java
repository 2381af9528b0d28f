package t3.dataman.filterbar;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

import t3.utils.docsview.FilterTarget;

/**
 * Adds a FilterTarget.VALUE_AS_TEXT filter through the owning FilterPanel each time its widget is
 * selected; the panel builds the filter.
 */
class ValueAsTextListener extends SelectionAdapter {
  final FilterPanel owner;

  ValueAsTextListener(FilterPanel owner) {
    super();
    this.owner = owner;
  }

  @Override
  public void widgetSelected(SelectionEvent event) {
    owner.addFilter(FilterTarget.VALUE_AS_TEXT);
  }
}
