package t3.sync.view;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

/**
 * Repaints the links between the trees when either of them scrolls.
 */
class DiffAreaScrollListener extends SelectionAdapter {

  private final SyncViewContainer view;

  DiffAreaScrollListener(SyncViewContainer view) {
    this.view = view;
  }

  @Override
  public void widgetSelected(SelectionEvent e) {
    // A full redraw, since every line moves when either tree scrolls.
    view.diffArea.redraw();
  }
}
