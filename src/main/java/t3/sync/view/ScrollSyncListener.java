package t3.sync.view;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.ScrollBar;
import org.eclipse.swt.widgets.Tree;

/**
 * Scrolls one tree along with the other. Both trees show the same rows, as the comparison gives
 * every field a counterpart or a placeholder, so the bars take the same positions.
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
    // Any event not coming from the vertical bar of from is taken to come from its horizontal bar.
    ScrollBar bar = e.widget == from.getVerticalBar() ? to.getVerticalBar() : to.getHorizontalBar();
    int selection = ((ScrollBar) e.widget).getSelection();
    if (bar.getSelection() != selection) {
      bar.setSelection(selection);
    }
    // The links drawn between the trees follow row positions, so they are redrawn after every
    // scroll.
    view.diffArea.redraw();
  }
}
