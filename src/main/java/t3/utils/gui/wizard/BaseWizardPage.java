package t3.utils.gui.wizard;

import com.google.common.base.Strings;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;

import t3.utils.gui.preferences.DialogHelper;
import t3.utils.settings.PropertyStore;
import t3.utils.settings.PropertyStoreRegistry;
import t3.utils.swt.LayoutBuilder;

/**
 * Wizard page with a per-title property store, validation on Next and an optional refresh each
 * time the page is shown.
 */
public abstract class BaseWizardPage extends WizardPage {
  private static final PropertyStore defaultPropertyStore = PropertyStoreRegistry.getInstance()
      .getChild("T3WizardPage");

  private final PropertyStore propertyStore;

  private boolean refreshOnShow = false;

  private boolean visible = false;

  protected BaseWizardPage(String title) {
    this(title, null);
  }

  protected BaseWizardPage(String title, PropertyStore propertyStore) {
    // The title also serves as the page name.
    super(title, title, null);
    if (propertyStore != null) {
      // The child node is keyed by the title, so pages with equal titles share stored values.
      this.propertyStore = propertyStore.getChild(Strings.nullToEmpty(title));
    } else {
      this.propertyStore = defaultPropertyStore.getChild(Strings.nullToEmpty(title));
    }
  }

  protected BaseWizardPage(String pageName, String title, ImageDescriptor titleImage) {
    super(pageName, title, titleImage);
    this.propertyStore = defaultPropertyStore.getChild(Strings.nullToEmpty(title));
  }

  protected LayoutBuilder getLayoutBuilder() {
    return LayoutBuilder.fillDefaults()
        .margins(10, 10)
        .spacing(5, 5);
  }


  @Override
  public final void createControl(Composite parent) {
    Composite c = new Composite(parent, SWT.NONE);
    c.setLayout(getLayoutBuilder().create());
    createContent(c);
    setControl(c);
  }

  /**
   * Creates the page-specific GUI content.
   * The parent control uses the layout from {@link #getLayoutBuilder()}.
   *
   * @param parent the page's root composite
   */
  protected abstract void createContent(Composite parent);

  /**
   * Validates the page. Called each time the wizard forward navigation
   * is requested. The function returns a non-empty string if the validation was
   * unsuccessful. Pages can also throw an {@link ValidationException} to control
   * the message and the navigation.
   *
   * @return a non-empty string if validation failed, null or empty if
   * everything is OK
   */
  public String validate() throws ValidationException {
    return null;
  }

  public boolean canGoNext() {
    try {
      String errorMessage = validate();
      if (!Strings.isNullOrEmpty(errorMessage)) {
        DialogHelper.showError(
            getShell(),
            "Error",
            errorMessage
        );
        return false;
      }
    } catch (ValidationException x) {
      // An exception hands the decision to its validator, and the store is not written in that
      // case.
      return x.isProceedAllowed(getShell());
    }
    // proceed
    PropertyStore ps = getPropertyStore();
    if (ps != null) {
      // Settings are persisted only when leaving a page forward after successful validation.
      ps.write();
    }
    return true;
  }

  public boolean canGoBack() {
    return true;
  }

  public boolean canShowHelp() {
    return true;
  }

  public boolean canCancel() {
    if (needsCancelConfirm()) {
      return DialogHelper.openQuestion(
          getShell(),
          getTitle(),
          "Are you sure you want to close this wizard?"
      );
    } else {
      return true;
    }
  }

  /**
   * @return true if the wizard should display a confirmation dialog on cancel.
   */
  protected boolean needsCancelConfirm() {
    return false;
  }


  @Override
  public void setVisible(final boolean visible) {
    // refresh() runs only after the host dialog marks the page shown, which avoids refreshing
    // before the dialog is fully created.
    if (visible && this.refreshOnShow) {
      refresh();
    }
    super.setVisible(visible);
    // Kept locally because WizardHostDialog.create replays it via isVisible().
    this.visible = visible;
  }

  void setShown(boolean b) {
    this.refreshOnShow = b;
  }

  public void refresh() {
    // NOP
  }

  public PropertyStore getPropertyStore() {
    return propertyStore;
  }

  public boolean isVisible() {
    return visible;
  }

  public boolean canFinish() {
    return true;
  }
}
