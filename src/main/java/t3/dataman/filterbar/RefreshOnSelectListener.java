package t3.dataman.filterbar;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

/**
 * Refreshes the owning FilterPanel when its widget is selected; it is public with a protected
 * constructor, so subclasses outside this package can build it.
 */
public class RefreshOnSelectListener extends SelectionAdapter {
  final FilterPanel owner;

  protected RefreshOnSelectListener(FilterPanel owner) {
    super();
    this.owner = owner;
  }

  @Override
  public void widgetSelected(SelectionEvent event) {
    super.widgetSelected(event);
    owner.refresh();
  }

}
