/*
 * Wizard page showing read-only, scrollable text supplied by the subclass. The text is pulled from
 * getTextContent on refresh, not at creation. Refresh runs when the page is shown after the host
 * dialog has been created, so the text can reflect choices made on earlier pages. A null result
 * shows as empty.
 */
package t3.utils.gui.wizard;

import com.google.common.base.Strings;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Text;

import t3.utils.settings.PropertyStore;
import t3.utils.swt.LayoutDataBuilder;

public abstract class TextInfoPage extends BaseWizardPage {

  protected Text text;

  protected TextInfoPage(String title, PropertyStore propertyStore) {
    super(title, propertyStore);
  }

  protected abstract String getTextContent();

  @Override
  protected void createContent(Composite parent) {
    text = new Text(parent, SWT.BORDER | SWT.MULTI | SWT.H_SCROLL | SWT.V_SCROLL);
    text.setLayoutData(LayoutDataBuilder.fillDefaults().grab(true, true).create());
    text.setEditable(false);
  }

  @Override
  public void refresh() {
    text.setText(Strings.nullToEmpty(getTextContent()));
    super.refresh();
  }

}
