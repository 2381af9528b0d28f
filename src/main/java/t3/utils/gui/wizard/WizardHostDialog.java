/*
 * Wizard dialog for BaseWizard that routes each button press through the current page's can* hook,
 * relabels the buttons from the wizard, and sizes, centers and remembers its shell. Pages of other
 * types get the plain wizard behaviour. The shell's size and location are saved on close and
 * restored on create under a key made from storageKeyPrefix and a shell-specific suffix; an empty
 * or blank prefix turns this off. The resized flag, set by a resize listener, tells applyShellSize
 * to keep a larger size.
 */
package t3.utils.gui.wizard;

import com.google.common.base.Strings;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.wizard.IWizard;
import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.jface.wizard.ProgressMonitorPart;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.pmw.tinylog.Logger;

import t3.utils.AppCore;
import t3.utils.gui.preferences.DialogHelper;
import t3.utils.settings.WindowStateRegistry;
import t3.utils.swt.SwtUtils;

public class WizardHostDialog extends WizardDialog {

  protected boolean suppressEnter = false;

  boolean resized;

  private String storageKeyPrefix = "";

  public WizardHostDialog(final Shell parent, final BaseWizard wizard) {
    this(parent, wizard, "");
  }

  public WizardHostDialog(final Shell parent, final BaseWizard wizard, final String sizeKey) {
    super(parent, wizard);
    storageKeyPrefix = sizeKey;
  }

  public WizardHostDialog(final Shell parent, final BaseWizard wizard, final boolean autoKey) {
    // For a wizard class a.b.MyWizard, autoKey gives the prefix "a.b.MyWizard_".
    this(parent, wizard, autoKey ? wizard.getClass().getCanonicalName() + "_" : "");
  }

  @Override
  protected void nextPressed() {
    IWizardPage page = getCurrentPage();
    if (page instanceof BaseWizardPage) {
      try {
        // canGoNext shows its own validation errors and handles ValidationException; any other
        // exception is logged and shown here, and the page stays where it is.
        if (((BaseWizardPage) page).canGoNext()) {
          super.nextPressed();
        }
      } catch (Exception x) {
        Logger.error(x);
        DialogHelper.showException(getShell(), "Error", x);
      }
    } else {
      super.nextPressed();
    }
  }

  @Override
  protected void finishPressed() {
    IWizardPage page = getCurrentPage();
    if (page instanceof BaseWizardPage) {
      try {
        // Uses the same guard as Next, with canFinish; a false result keeps the dialog open.
        if (((BaseWizardPage) page).canFinish()) {
          super.finishPressed();
        }
      } catch (Exception x) {
        Logger.error(x);
        DialogHelper.showException(getShell(), "Error", x);
      }
    } else {
      super.finishPressed();
    }
  }

  @Override
  protected void backPressed() {
    IWizardPage page = getCurrentPage();
    if (page instanceof BaseWizardPage) {
      try {
        if (((BaseWizardPage) page).canGoBack()) {
          super.backPressed();
        }
      } catch (Exception x) {
        Logger.error(x);
        DialogHelper.showException(getShell(), "Error", x);
      }
    } else {
      super.backPressed();
    }
  }

  @Override
  protected void cancelPressed() {
    IWizardPage page = getCurrentPage();
    if (page instanceof BaseWizardPage) {
      try {
        // canCancel may ask for confirmation, and a false answer keeps the dialog open.
        if (((BaseWizardPage) page).canCancel()) {
          super.cancelPressed();
        }
      } catch (Exception x) {
        Logger.error(x);
        DialogHelper.showException(getShell(), "Error", x);
      }
    } else {
      super.cancelPressed();
    }
  }

  @Override
  protected void helpPressed() {
    IWizardPage page = getCurrentPage();
    if (page instanceof BaseWizardPage) {
      try {
        if (((BaseWizardPage) page).canShowHelp()) {
          super.helpPressed();
        }
      } catch (Exception x) {
        Logger.error(x);
        DialogHelper.showException(getShell(), "Error", x);
      }
    } else {
      super.helpPressed();
    }
  }

  @Override
  protected void createButtonsForButtonBar(Composite parent) {
    // Buttons are relabelled after the parent creates them; any button the parent did not create
    // is skipped.
    super.createButtonsForButtonBar(parent);
    BaseWizard wizard = getOwnerWizard();
    Button btn;
    btn = getButton(IDialogConstants.BACK_ID);
    if (btn != null) {
      btn.setText(wizard.getBackLabel());
    }
    btn = getButton(IDialogConstants.NEXT_ID);
    if (btn != null) {
      btn.setText(wizard.getNextLabel());
    }
    btn = getButton(IDialogConstants.FINISH_ID);
    if (btn != null) {
      btn.setText(wizard.getFinishLabel());
    }
    btn = getButton(IDialogConstants.CANCEL_ID);
    if (btn != null) {
      btn.setText(wizard.getCancelLabel());
    }
    btn = getButton(IDialogConstants.HELP_ID);
    if (btn != null) {
      btn.setText(wizard.getHelpLabel());
    }
  }

  protected BaseWizard getOwnerWizard() {
    // Uses the parent's getWizard, since this class's override calls here and would otherwise
    // recurse.
    return (BaseWizard) super.getWizard();
  }

  public void setStorageKeyPrefix(String prefix) {
    this.storageKeyPrefix = prefix;
  }

  @Override
  protected Control createDialogArea(Composite parent) {
    Composite result = (Composite) super.createDialogArea(parent);
    // The guard reads suppressEnter on each key event, so the flag can be switched after the
    // dialog exists.
    result.addTraverseListener(new TraverseGuard(this));
    return result;
  }

  /**
   * Without the stop button, whose icon is an SVG that this SWT has no rasterizer for; the wizards
   * show long jobs in a progress dialog of their own.
   */
  @Override
  protected ProgressMonitorPart createProgressMonitorPart(Composite composite, GridLayout pmlayout) {
    return new ProgressMonitorPart(composite, pmlayout, false);
  }

  @Override
  public void create() {
    // Order matters: size first, then center and restore saved bounds, and only then attach the
    // resize listener, so these programmatic changes do not count as a user resize.
    super.create();
    this.applyShellSize();
    this.restoreShellBounds();
    getShell().addListener(SWT.Resize, new ResizeListener(this));
    this.afterShellCreated();
    Stream.of(getOwnerWizard().getPages())
        .filter(BaseWizardPage.class::isInstance)
        .map(BaseWizardPage.class::cast)
        .forEach(p -> {
          // Pages shown while the dialog was being built missed their refresh; enabling
          // refresh-on-show and re-applying each page's current visibility refreshes the page that
          // is visible now.
          p.setShown(true);
          p.setVisible(p.isVisible());
        });
  }

  protected void applyShellSize() {
    // The flag is saved here and restored at the end, so this method's own setSize calls never
    // count as a user resize.
    boolean userResized = resized;
    // recalculate the minimum size and apply
    getShell().setMinimumSize(0, 0);
    getShell().layout(true, true);
    Point preferred = getShell().computeSize(SWT.DEFAULT, SWT.DEFAULT, true);
    Point currentSize = getShell().getSize();
    // Clearing the old minimum above lets setSize shrink the shell when the preferred size has
    // become smaller.
    if (!userResized) {
      getShell().setSize(preferred);
    } else {
      // Example: preferred 500x400 and current 600x300 give 600x400, keeping the user's width
      // while fitting the content.
      Point optimised = new Point(Math.max(preferred.x, currentSize.x), Math.max(preferred.y, currentSize.y));
      getShell().setSize(optimised);
    }
    getShell().setMinimumSize(preferred);
    this.resized = userResized;
  }

  protected void restoreShellBounds() {
    if (getParentShell() == null || getShell() == null) {
      return;
    }
    Rectangle mainShellBounds = getParentShell().getBounds();
    Rectangle dialogBounds = getShell().getBounds();
    // Centers on the parent: a parent at x 100 with width 1000 and a 400-wide dialog give x =
    // (1000 - 400) / 2 + 100 = 400.
    int centerX = (mainShellBounds.width - dialogBounds.width) / 2 + mainShellBounds.x;
    int centerY = (mainShellBounds.height - dialogBounds.height) / 2 + mainShellBounds.y;
    getShell().setLocation(new Point(centerX, centerY));
    // restore previous size and location if a key is set
    if (!Strings.nullToEmpty(storageKeyPrefix).trim().isEmpty()) {
      // The key must match the one close() saves under, so it is built from the same prefix and
      // shell suffix.
      String key = storageKeyPrefix + SwtUtils.getKeySuffix(getShell());
      getShell().setSize(
          WindowStateRegistry.getInstance()
              .getWindowStates()
              .restoreSize(key, getShell().getSize())
      );
      getShell().setLocation(
          WindowStateRegistry.getInstance()
              .getWindowStates()
              .restoreLocation(key, getShell().getLocation())
      );
    }
  }

  protected void afterShellCreated() {
    // NOP
  }

  @Override
  protected void configureShell(Shell newShell) {
    super.configureShell(newShell);
    // A top-level dialog takes the application icons; a child dialog copies its parent shell's
    // icons when the parent has any.
    if (getParentShell() == null) {
      List<Image> imgList = new ArrayList<>();
      AppCore.addIcons(imgList);
      newShell.setImages(imgList.toArray(new Image[0]));
    } else {
      Image[] imgs = getParentShell().getImages();
      if (null != imgs) {
        newShell.setImages(imgs);
      }
    }
  }

  @Override
  public boolean close() {
    // Bounds are saved before super.close disposes the shell, and only while the shell is still
    // usable.
    if (!Strings.nullToEmpty(storageKeyPrefix).trim().isEmpty()
        && !SwtUtils.isNullOrDisposed(getShell())) {
      String key = storageKeyPrefix + SwtUtils.getKeySuffix(getShell());
      WindowStateRegistry
          .getInstance()
          .getWindowStates()
          .saveSize(key, getShell().getSize());
      WindowStateRegistry
          .getInstance()
          .getWindowStates()
          .saveLocation(key, getShell().getLocation());
    }
    return super.close();
  }

  @Override
  protected IWizard getWizard() {
    // Narrows the wizard to BaseWizard; the constructors accept only BaseWizard, so the cast
    // holds.
    return this.getOwnerWizard();
  }

}
