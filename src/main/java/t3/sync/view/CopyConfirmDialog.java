package t3.sync.view;

import static t3.utils.compare.Location.TARGET;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

import t3.utils.compare.Location;

/**
 * Asks whether to copy, with a check box whether a copied document replaces the whole document it
 * is written over (else the fields found only there stay). The box starts as it was last left, and
 * a copy remembers it for the copies that don't ask.
 */
class CopyConfirmDialog extends MessageDialog {

  private final Location writeSide;
  private Button checkBox;
  private boolean checkBoxState = SyncViewContainer.confirmCopies;

  CopyConfirmDialog(Shell parentShell, String title, Image image, String message, int kind,
      String[] buttons, int defaultIndex, Location writeSide) {
    super(parentShell, title, image, message, kind, defaultIndex, buttons);
    this.writeSide = writeSide;
  }

  @Override
  protected Control createCustomArea(Composite parent) {
    checkBox = new Button(parent, SWT.CHECK);
    String side = TARGET.equals(writeSide) ? "target" : "source";
    checkBox.setText("Replace whole documents in the " + side + " (remove the fields found only in the " + side + ")");
    checkBox.setSelection(checkBoxState);
    return checkBox;
  }

  @Override
  protected void buttonPressed(int buttonId) {
    checkBoxState = checkBox.getSelection();
    if (buttonId == 0) {
      SyncViewContainer.confirmCopies = checkBoxState;
    }
    super.buttonPressed(buttonId);
  }

  public boolean getCheckBoxState() {
    return checkBoxState;
  }
}
