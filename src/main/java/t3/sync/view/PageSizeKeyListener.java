package t3.sync.view;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;

/**
 * Takes a page size typed into the combo on Enter.
 */
class PageSizeKeyListener extends KeyAdapter {

  private final SyncViewContainer view;

  PageSizeKeyListener(SyncViewContainer view) {
    this.view = view;
  }

  @Override
  public void keyPressed(KeyEvent e) {
    // Both the main Enter key and the keypad Enter take the typed size.
    if (e.keyCode == SWT.CR || e.keyCode == SWT.KEYPAD_CR) {
      PageSizeSelectionListener.applyPageSize(view);
    }
  }
}
