/*
 * Fills the file page's path field with the page's suggested path when the browse button is
 * pressed; a null suggestion leaves the field as it is.
 */
package t3.utils.gui.wizard;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

class BrowseListener extends SelectionAdapter {

  final FileTargetPage page;

  BrowseListener( final FileTargetPage page) {
    this.page = page;
  }

  @Override
  public void widgetSelected(final SelectionEvent evt) {
    if ("exited".equals(evt.widget.getData())) {
      return;
    }
    final String path = page.suggestPath();
    if (path != null) {
      page.pathText.setText(path);
      page.pathText.setFocus();
      page.pathText.setSelection(path.length());
      // Clearing the cached result makes the next validate call check the path again even if the
      // text is unchanged.
      page.lastValidatedPath = null;
    }
  }
}
