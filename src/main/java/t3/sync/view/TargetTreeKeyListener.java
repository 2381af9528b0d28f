package t3.sync.view;

import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;

/**
 * Runs the keyboard shortcuts of the target tree.
 */
class TargetTreeKeyListener extends KeyAdapter {

  private final SyncViewContainer view;

  TargetTreeKeyListener(SyncViewContainer view) {
    this.view = view;
  }

  @Override
  public void keyPressed(KeyEvent e) {
    // The pane passed tells which side the shortcut acts from.
    view.handleKeyShortcut(e, view.targetPane);
  }
}
