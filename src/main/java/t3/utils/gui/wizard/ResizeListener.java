/*
 * Records that the dialog's shell was resized, so later size recalculation keeps the larger
 * current size.
 */
package t3.utils.gui.wizard;

import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;

class ResizeListener implements Listener {

  final WizardHostDialog dialog;

  ResizeListener(final WizardHostDialog dialog) {
    this.dialog = dialog;
  }

  @Override
  public void handleEvent(Event event) {
    dialog.resized = true;
  }
}
