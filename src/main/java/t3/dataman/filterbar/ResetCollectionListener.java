package t3.dataman.filterbar;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

/**
 * On selection, sets the panel's selectedCollection to null and then has the panel rebuild its
 * collection list.
 */
class ResetCollectionListener extends SelectionAdapter {
  final FilterPanel owner;

  ResetCollectionListener(FilterPanel owner) {
    super();
    this.owner = owner;
  }

  @Override
  public void widgetSelected(SelectionEvent event) {
    super.widgetSelected(event);
    owner.selectedCollection = null;
    owner.refreshCollections();
  }
}
