package t3.sync.view;

import org.eclipse.swt.events.FocusAdapter;
import org.eclipse.swt.events.FocusEvent;

/**
 * Takes a page size typed into the combo when the combo loses the focus.
 */
class PageSizeFocusListener extends FocusAdapter {

  private final SyncViewContainer view;

  PageSizeFocusListener(SyncViewContainer view) {
    this.view = view;
  }

  @Override
  public void focusLost(FocusEvent e) {
    // Same check as Enter and selection, so an unchanged size loads nothing.
    PageSizeSelectionListener.applyPageSize(view);
  }
}
