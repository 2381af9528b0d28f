package t3.sync.view;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.ScrollBar;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;

import t3.utils.TreeItems;
import t3.utils.document.Field;

/**
 * Scrolls one tree along with the other: the counterpart of the top item becomes the top item, and
 * the horizontal bar takes the same position.
 */
class ScrollSyncListener extends SelectionAdapter {

  private final SyncViewContainer view;
  private final Tree from;
  private final Tree to;

  ScrollSyncListener(SyncViewContainer view, Tree from, Tree to) {
    this.view = view;
    this.from = from;
    this.to = to;
  }

  @Override
  public void widgetSelected(SelectionEvent e) {
    if (e.widget == from.getHorizontalBar()) {
      ScrollBar bar = to.getHorizontalBar();
      if (bar.getSelection() != from.getHorizontalBar().getSelection()) {
        bar.setSelection(from.getHorizontalBar().getSelection());
      }
      return;
    }
    TreeItem top = from.getTopItem();
    if (top == null || !(top.getData() instanceof Field)) {
      return;
    }
    TreeItem other = TreeItems.findItem(to.getItems(), ((Field) top.getData()).getCounterpart());
    if (other != null && other != to.getTopItem()) {
      to.setTopItem(other);
    }
    view.diffArea.redraw();
  }
}
