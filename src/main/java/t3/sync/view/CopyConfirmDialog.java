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
  private Button replaceButton;
  /**
   * Starts from the shared setting, so the box shows what it was last left at.
   */
  private boolean replaceDocuments = SyncViewContainer.replaceWholeDocuments;

  CopyConfirmDialog(Shell parentShell, String title, Image image, String message, int kind,
      String[] buttons, int defaultIndex, Location writeSide) {
    // MessageDialog takes defaultIndex before buttons, the reverse of this constructor.
    super(parentShell, title, image, message, kind, defaultIndex, buttons);
    this.writeSide = writeSide;
  }

  @Override
  protected Control createCustomArea(Composite parent) {
    replaceButton = new Button(parent, SWT.CHECK);
    String side = TARGET.equals(writeSide) ? "target" : "source";
    replaceButton.setText("Replace whole documents in the " + side + " (remove the fields found only in the " + side + ")");
    replaceButton.setSelection(replaceDocuments);
    return replaceButton;
  }

  @Override
  protected void buttonPressed(int buttonId) {
    // Read before super.buttonPressed closes the dialog and disposes the box.
    replaceDocuments = replaceButton.getSelection();
    // Only button 0 stores the choice for later copies. Any other button leaves the shared setting
    // as it was.
    if (buttonId == 0) {
      SyncViewContainer.replaceWholeDocuments = replaceDocuments;
    }
    super.buttonPressed(buttonId);
  }

  public boolean isReplaceDocuments() {
    return replaceDocuments;
  }
}
