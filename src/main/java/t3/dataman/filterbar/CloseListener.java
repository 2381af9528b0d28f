/*
 * Calls close on the owning FilterPanel whenever its widget is selected; the panel reference is
 * fixed at construction.
 */
package t3.dataman.filterbar;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

class CloseListener extends SelectionAdapter {
  final FilterPanel owner;

  CloseListener(FilterPanel owner) {
    super();
    this.owner = owner;
  }

  @Override
  public void widgetSelected(SelectionEvent event) {
    owner.close();
  }
}
