package t3.sync.view;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

/**
 * Shows the current page in the page size chosen or typed (Enter) in the combo.
 */
class PageSizeSelectionListener extends SelectionAdapter {

  private final SyncViewContainer view;

  PageSizeSelectionListener(SyncViewContainer view) {
    this.view = view;
  }

  @Override
  public void widgetSelected(SelectionEvent e) {
    applyPageSize(view);
  }

  /**
   * Enter in the combo's text arrives as a default selection.
   */
  @Override
  public void widgetDefaultSelected(SelectionEvent e) {
    applyPageSize(view);
  }

  /**
   * Reloads the page from its first row when the page size changed.
   */
  static void applyPageSize(SyncViewContainer view) {
    int size = view.readPageSize();
    // pageSize is set before loading, so the other listeners firing for the same edit find it
    // unchanged and do not reload.
    if (size != view.pageSize) {
      view.pageSize = size;
      // Keeps the offset: at offset 40, a new size of 50 shows rows 40 to 89.
      view.loadPage(view.pageOffset, size);
    }
  }
}
