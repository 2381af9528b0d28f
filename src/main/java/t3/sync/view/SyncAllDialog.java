/*
 * Asks which groups of documents "Sync all" covers, given the counts the caller passes for each
 * group and the side it copies from. Each group gets a check box that is enabled and ticked only
 * when its count is above zero. The box for documents found only on the other side starts unticked
 * whatever its count. The ticks are copied into fields when OK is pressed, because the buttons are
 * disposed once the dialog closes. The getters are therefore meaningful only after OK; otherwise
 * they all return false.
 */
package t3.sync.view;

import static t3.utils.compare.Location.SOURCE;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

import t3.utils.compare.Location;

/**
 * Asks which documents "Sync all" copies: the differing ones, those found only on the side copied
 * from, and those found only on the other side (which are copied the other way); and whether the
 * copies replace whole documents.
 */
class SyncAllDialog extends Dialog {

  /**
   * The side documents are copied from; it decides which of "source" and "target" each text names.
   */
  private final Location from;
  private final int differing;
  /**
   * Count of documents found only on the side copied from; otherSide counts those found only on
   * the other side.
   */
  private final int oneSide;
  private final int otherSide;
  private Button differingButton;
  private Button oneSideButton;
  private Button otherSideButton;
  private Button replaceButton;
  private boolean differingSelected;
  private boolean oneSideOnlySelected;
  private boolean otherSideOnlySelected;
  private boolean replaceDocuments;

  SyncAllDialog(Shell parentShell, Location from, int differing, int oneSide, int otherSide) {
    super(parentShell);
    this.from = from;
    this.differing = differing;
    this.oneSide = oneSide;
    this.otherSide = otherSide;
  }

  @Override
  protected void configureShell(Shell shell) {
    super.configureShell(shell);
    shell.setText("Sync All");
  }

  @Override
  protected Control createDialogArea(Composite parent) {
    Composite area = (Composite) super.createDialogArea(parent);
    area.setLayout(new GridLayout(1, false));
    // Any location other than SOURCE is treated as the target here, so from = TARGET swaps the two
    // names in every text.
    String fromName = SOURCE.equals(from) ? "source" : "target";
    String toName = SOURCE.equals(from) ? "target" : "source";
    new Label(area, SWT.NONE).setText("Copy documents from the " + fromName + " to the " + toName + ":");
    differingButton = option(area, differing + " differing documents", differing);
    oneSideButton = option(area, oneSide + " documents found only in the " + fromName, oneSide);
    otherSideButton = option(area, otherSide + " documents found only in the " + toName
        + " (copied to the " + fromName + ")", otherSide);
    // Overrides the tick that option() gives, so copying the other side's documents back needs an
    // explicit choice; a positive count still leaves the box enabled.
    otherSideButton.setSelection(false);
    replaceButton = new Button(area, SWT.CHECK);
    replaceButton.setText("Replace whole documents (remove the fields found only in the " + toName + ")");
    // Starts from the view's shared static setting; this dialog reads that setting but does not
    // set it.
    replaceButton.setSelection(SyncViewContainer.replaceWholeDocuments);
    return area;
  }

  /**
   * A count of 0 gives a disabled, unticked box, so the caller reads false for that group.
   */
  private static Button option(Composite area, String text, int count) {
    Button button = new Button(area, SWT.CHECK);
    button.setText(text);
    button.setSelection(count > 0);
    button.setEnabled(count > 0);
    return button;
  }

  @Override
  protected void okPressed() {
    // The buttons are read before super.okPressed(), which closes the dialog and disposes them.
    differingSelected = differingButton.getSelection();
    oneSideOnlySelected = oneSideButton.getSelection();
    otherSideOnlySelected = otherSideButton.getSelection();
    replaceDocuments = replaceButton.getSelection();
    super.okPressed();
  }

  public boolean isReplaceDocuments() {
    return replaceDocuments;
  }

  public boolean isDifferingSelected() {
    return differingSelected;
  }

  public boolean isOneSideOnlySelected() {
    return oneSideOnlySelected;
  }

  public boolean isOtherSideOnlySelected() {
    return otherSideOnlySelected;
  }
}
