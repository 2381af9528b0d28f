package t3.sync.view;

import org.eclipse.swt.events.FocusAdapter;
import org.eclipse.swt.events.FocusEvent;

/**
 * Makes the target pane the one the view's actions act on.
 */
class TargetTreeFocusListener extends FocusAdapter {

  private final SyncViewContainer view;

  TargetTreeFocusListener(SyncViewContainer view) {
    this.view = view;
  }

  @Override
  public void focusGained(FocusEvent e) {
    // Focus only changes the current pane; the buttons are updated on selection.
    view.setCurrentPane(view.targetPane);
  }
}
