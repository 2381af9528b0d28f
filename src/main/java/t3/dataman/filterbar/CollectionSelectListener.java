/*
 * Copies the choice in the panel's collection combo into the panel's selectedCollection field each
 * time that combo is selected.
 */
package t3.dataman.filterbar;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

class CollectionSelectListener extends SelectionAdapter {
  final FilterPanel owner;

  CollectionSelectListener(FilterPanel owner) {
    super();
    this.owner = owner;
  }

  @Override
  public void widgetSelected(SelectionEvent event) {
    super.widgetSelected(event);
    // Index 0, or -1 when nothing is selected, stores an empty string instead of the combo text.
    owner.selectedCollection = owner.collectionCombo.getSelectionIndex() > 0 ? owner.collectionCombo.getText() : "";
  }
}
