/*
 * Refreshes a radio page, which rewrites its description label, on each option selection, but only
 * while that label exists and is not disposed.
 */
package t3.utils.gui.wizard;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

import t3.utils.swt.SwtUtils;

class RadioSelectionListener extends SelectionAdapter {

  final RadioChoicePage page;

  RadioSelectionListener(final RadioChoicePage page) {
    this.page = page;
  }

  @Override
  public void widgetSelected(SelectionEvent e) {
    if (!SwtUtils.isNullOrDisposed(page.descriptionLabel)) {
      page.refresh();
    }
  }
}
