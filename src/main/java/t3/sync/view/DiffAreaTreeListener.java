package t3.sync.view;

import org.eclipse.jface.viewers.ITreeViewerListener;
import org.eclipse.jface.viewers.TreeExpansionEvent;

/**
 * Repaints the links between the trees once an item of either has been expanded or collapsed.
 */
class DiffAreaTreeListener implements ITreeViewerListener {

  private final SyncViewContainer view;

  DiffAreaTreeListener(SyncViewContainer view) {
    this.view = view;
  }

  @Override
  public void treeExpanded(TreeExpansionEvent event) {
    redrawLater();
  }

  @Override
  public void treeCollapsed(TreeExpansionEvent event) {
    redrawLater();
  }

  /**
   * The trees change after the event, so the repaint waits for them.
   */
  private void redrawLater() {
    // Queued on the UI thread, so that it runs after the viewer has added or removed the items.
    view.asyncExecOnUiThread(() -> {
      // The view may close before the queued redraw runs.
      if (!view.diffArea.isDisposed()) {
        view.diffArea.redraw();
      }
    });
  }
}
