/*
 * Opens a prepared pop-up menu directly below a tool item when that item is selected, so it drops
 * down like a list.
 */
package t3.sync.view;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;

/**
 * Drops the view options menu down below its tool item.
 */
class ViewOptionsListener extends SelectionAdapter {

  private final SyncViewContainer view;
  private final ToolItem item;
  private final ToolBar toolBar;
  private final Menu menu;

  ViewOptionsListener(SyncViewContainer view, ToolItem item, ToolBar toolBar, Menu menu) {
    this.view = view;
    this.item = item;
    this.toolBar = toolBar;
    this.menu = menu;
  }

  @Override
  public void widgetSelected(SelectionEvent e) {
    Rectangle bounds = item.getBounds();
    // The item's bounds are relative to the tool bar, so its bottom-left corner (y plus height) is
    // converted to display coordinates, which Menu.setLocation expects.
    Point point = toolBar.toDisplay(bounds.x, bounds.y + bounds.height);
    menu.setLocation(point);
    menu.setVisible(true);
  }
}
