package t3.dataman.filterbar;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

/**
 * Calls reloadData on the owning FilterPanel whenever its widget is selected; no other state is
 * kept.
 */
class ReloadDataListener extends SelectionAdapter {
  final FilterPanel owner;

  ReloadDataListener(FilterPanel owner) {
    super();
    this.owner = owner;
  }

  @Override
  public void widgetSelected(SelectionEvent event) {
    owner.reloadData();
  }
}
