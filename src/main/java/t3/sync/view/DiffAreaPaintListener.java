package t3.sync.view;

import java.util.IdentityHashMap;
import java.util.Map;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;

import t3.utils.docsview.DocumentTreeView;
import t3.utils.document.Field;

/**
 * Paints, in the area between the trees, a line from each differing or one-sided item of the
 * source tree to its counterpart in the target tree, in the colour the trees mark it with.
 */
class DiffAreaPaintListener implements PaintListener {

  private final SyncViewContainer view;

  DiffAreaPaintListener(SyncViewContainer view) {
    this.view = view;
  }

  @Override
  public void paintControl(PaintEvent e) {
    Tree source = view.sourcePane.getTreeView().getTree();
    Tree target = view.targetPane.getTreeView().getTree();
    // Identity maps: a counterpart is found only as the same Field object, never as an equal one.
    Map<Object, TreeItem> targetItems = new IdentityHashMap<>();
    collectShown(target.getItems(), targetItems);
    Map<Object, TreeItem> sourceItems = new IdentityHashMap<>();
    collectShown(source.getItems(), sourceItems);

    Rectangle area = view.diffArea.getClientArea();
    // Lines to items scrolled out of view end at the trees' headers, where the client area (0, 0) starts on GTK.
    int top = view.diffArea.toControl(source.toDisplay(0, 0)).y;
    // The clipping keeps lines out of the header strip above the trees.
    e.gc.setClipping(0, top, area.width, area.height - top);
    e.gc.setAntialias(SWT.ON);
    e.gc.setLineWidth(2);
    for (TreeItem item : sourceItems.values()) {
      Field field = (Field) item.getData();
      // Only a counterpart shown in the target tree gets a line.
      TreeItem other = targetItems.get(field.getCounterpart());
      if (other == null) {
        continue;
      }
      // A placeholder takes the colour of the field it stands for.
      Color color = DocumentTreeView.getStateColor(field.getDiffState());
      if (color == null) {
        color = DocumentTreeView.getStateColor(field.getCounterpart().getDiffState());
      }
      // With no colour on either side, no line is drawn.
      if (color == null) {
        continue;
      }
      int y1 = middle(item, source);
      int y2 = middle(other, target);
      // A line is skipped only when both ends are above or both are below the area. If one end is
      // inside, the line is drawn and clipped.
      if ((y1 < 0 && y2 < 0) || (y1 > area.height && y2 > area.height)) {
        continue;
      }
      e.gc.setForeground(color);
      e.gc.drawLine(0, y1, area.width, y2);
    }
  }

  /**
   * The items that can be seen when scrolled to: the top items and the children of expanded ones.
   */
  private static void collectShown(TreeItem[] items, Map<Object, TreeItem> shown) {
    for (TreeItem item : items) {
      if (item.getData() instanceof Field) {
        shown.put(item.getData(), item);
        // Children of collapsed items are not collected, so they get no line.
        if (item.getExpanded()) {
          collectShown(item.getItems(), shown);
        }
      }
    }
  }

  /**
   * The height of the item's middle in the diff area.
   */
  private int middle(TreeItem item, Tree tree) {
    Rectangle bounds = item.getBounds();
    // The y passes from tree coordinates through display coordinates into the diff area. It is
    // negative or past the area for items scrolled out of view.
    Point point = view.diffArea.toControl(tree.toDisplay(0, bounds.y + bounds.height / 2));
    return point.y;
  }
}
