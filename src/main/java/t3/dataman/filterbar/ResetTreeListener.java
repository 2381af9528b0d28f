package t3.dataman.filterbar;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

/**
 * Hands each selection on its widget to the owning FilterPanel's resetTree, storing nothing
 * besides the panel.
 */
class ResetTreeListener extends SelectionAdapter {
  final FilterPanel owner;

  ResetTreeListener(FilterPanel owner) {
    super();
    this.owner = owner;
  }

  @Override
  public void widgetSelected(SelectionEvent event) {
    owner.resetTree();
  }
}
