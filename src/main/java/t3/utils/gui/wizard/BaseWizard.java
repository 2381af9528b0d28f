/*
 * Base for wizards whose pages are BaseWizardPage instances, hosted in a WizardHostDialog. Pages
 * are added through addConfigPage. The host dialog reads the overridable label getters when it
 * builds its button bar. Every page gets the same blank 16x16 image as its default, loaded once
 * for the class.
 */
package t3.utils.gui.wizard;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Shell;
import org.pmw.tinylog.Logger;

import t3.utils.settings.PropertyStore;
import t3.utils.settings.PropertyStoreRegistry;

public abstract class BaseWizard extends Wizard {
  static final PropertyStore propertyStore = PropertyStoreRegistry.getInstance().getChild("T3Wizard");
  private static final Image blankPageImage = ImageDescriptor.createFromFile(WizardHostDialog.class, "/t3/utils/blank-16x16.png")
      .createImage();

  @Override
  @Deprecated
  public final void addPage(IWizardPage page) {
    // Pages of other types are still added, with only a logged warning; the host dialog then skips
    // its per-page hooks for them.
    if (!(page instanceof BaseWizardPage)) {
      Logger.warn(new IllegalArgumentException("page should of type " + BaseWizardPage.class.getSimpleName()));
    }
    super.addPage(page);
  }

  @Override
  public Image getDefaultPageImage() {
    return blankPageImage;
  }

  public void addConfigPage(BaseWizardPage page) {
    super.addPage(page);
  }

  public WizardHostDialog createDialog(Shell parent) {
    // The true flag keys the dialog's stored size and location on this wizard's class name, so
    // each wizard type reopens with its own remembered bounds.
    return new WizardHostDialog(parent, this, true);
  }

  public int openDialog(Shell parent) {
    return createDialog(parent).open();
  }

  protected String getFinishLabel() {
    return IDialogConstants.FINISH_LABEL;
  }

  protected String getNextLabel() {
    return IDialogConstants.NEXT_LABEL;
  }

  protected String getBackLabel() {
    return IDialogConstants.BACK_LABEL;
  }

  protected String getCancelLabel() {
    return IDialogConstants.CANCEL_LABEL;
  }

  protected String getHelpLabel() {
    return IDialogConstants.HELP_LABEL;
  }

  protected PropertyStore getPropertyStore() {
    return propertyStore.getChild("wizards");
  }
}
