/*
 * While the dialog's suppressEnter flag is set, cancels a plain Return traversal so Enter does not
 * press the default button; Return with the MOD1 key (Ctrl, or Command on macOS) still passes.
 */
package t3.utils.gui.wizard;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.TraverseEvent;
import org.eclipse.swt.events.TraverseListener;

class TraverseGuard implements TraverseListener {

  final WizardHostDialog dialog;

  TraverseGuard(final WizardHostDialog dialog) {
    this.dialog = dialog;
  }

  @Override
  public void keyTraversed(final TraverseEvent e) {
    if (dialog.suppressEnter && (SWT.TRAVERSE_RETURN == e.detail) && ((e.stateMask & SWT.MOD1) == 0)) {
      e.doit = false;
    }
  }
}
