package t3.sync.view;

import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;

/**
 * Runs the keyboard shortcuts of the source tree.
 */
class SourceTreeKeyListener extends KeyAdapter {

  private final SyncViewContainer view;

  SourceTreeKeyListener(SyncViewContainer view) {
    this.view = view;
  }

  @Override
  public void keyPressed(KeyEvent e) {
    // The pane passed tells which side the shortcut acts from.
    view.handleKeyShortcut(e, view.sourcePane);
  }
}
