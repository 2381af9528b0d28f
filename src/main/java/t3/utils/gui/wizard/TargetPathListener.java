/*
 * Keeps the file page's targetPath equal to the path field's text on every edit, including text
 * set in code.
 */
package t3.utils.gui.wizard;

import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;

class TargetPathListener implements ModifyListener {

  final FileTargetPage page;

  TargetPathListener(FileTargetPage page) {
    this.page = page;
  }

  @Override
  public void modifyText(ModifyEvent e) {
    page.targetPath = page.pathText.getText();
  }
}
