/*
 * Wizard page offering a set of radio options, with a wrapping description beside them that shows
 * the selected option's text. The selection is tracked in selectedValue. Its button text is stored
 * in the page's property store under "buttonText", so the next time the page is created that
 * option is selected again; failing that, the subclass's default value is selected. Every option
 * change refreshes the description and calls onSelectionChanged, and validate blocks Next until
 * something is selected.
 */
package t3.utils.gui.wizard;

import com.google.common.base.Strings;

import java.util.Collection;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;

import t3.utils.gui.RadioOption;
import t3.utils.settings.PropertyStore;
import t3.utils.swt.LayoutBuilder;
import t3.utils.swt.LayoutDataBuilder;

public abstract class RadioChoicePage extends BaseWizardPage {

  protected final Collection<RadioOption> options;

  protected Label descriptionLabel;

  protected Object selectedValue;

  private final int labelWidth;

  private final int labelLines;

  public RadioChoicePage(final String title, final PropertyStore propertyStore,
                         final Collection<RadioOption> options, final int labelWidth, final int labelLines) {
    super(title, propertyStore);
    this.options = options;
    // Both are clamped to at least 1, so a width of 0 still yields a one-character placeholder.
    this.labelWidth = Math.max(1, labelWidth);
    this.labelLines = Math.max(1, labelLines);
  }

  @Override
  protected void createContent(final Composite parent) {
    final Composite workArea = new Composite(parent, SWT.NONE);
    workArea.setLayout(getLayoutBuilder().numColumns(2).create());
    workArea.setLayoutData(
        LayoutDataBuilder.fillDefaults()
            .grab(true, false)
            .create()
    );
    final Composite btnArea = new Composite(workArea, SWT.NONE);
    btnArea.setLayout(LayoutBuilder.fillDefaults()
        .margins(5, 5)
        .create()
    );
    btnArea.setLayoutData(
        LayoutDataBuilder.fillDefaults()
            .align(SWT.BEGINNING, SWT.BEGINNING)
            .create()
    );
    options.forEach(option -> option.createButton(btnArea, evt -> {
      // SWT also fires a selection event on the radio button losing its selection; only the newly
      // selected button updates the value.
      if (option.getButton().getSelection()) {
        selectedValue = option.getValue();
        onSelectionChanged(selectedValue);
      }
    }));

    final Composite textArea = new Composite(workArea, SWT.NONE);
    textArea.setLayout(LayoutBuilder.fillDefaults()
        .margins(7, 7)
        .create()
    );
    textArea.setLayoutData(
        LayoutDataBuilder.fillDefaults()
            .grab(true, true)
            .create()
    );
    descriptionLabel = new Label(textArea, SWT.WRAP);
    descriptionLabel.setLayoutData(
        LayoutDataBuilder.fillDefaults()
            .grab(true, true)
            .create()
    );
    // Sizes the label before any real description is set: width 3 and 2 lines give AAA, newline,
    // AAA, newline, so the layout reserves room for about that much text.
    final String placeholder = StringUtils.repeat(StringUtils.repeat('A', labelWidth) + "\n", labelLines);
    descriptionLabel.setText(placeholder);
    options.forEach(option -> {
      option.getButton().addSelectionListener(new RadioSelectionListener(this));
    });
    final String preselected = getPropertyStore().getProperty("buttonText");
    // Only an enabled button whose text equals the stored text is selected.
    if (!Strings.isNullOrEmpty(preselected)) {
      options.stream()
          .filter(option -> preselected.equals(option.getButtonText()))
          .map(RadioOption::getButton)
          .filter(Control::getEnabled)
          .findFirst()
          .ifPresent(button -> button.setSelection(true));
    }
    // Setting a selection in code fires no selection event, so selectedValue is read back from the
    // buttons after each preselection step.
    selectedValue = findSelectedValue();
    Object defaultValue = getDefaultValue();
    // The default applies only when no enabled button is selected yet, and it again skips disabled
    // buttons.
    if (selectedValue == null && defaultValue != null) {
      options.stream()
          .filter(option -> defaultValue.equals(option.getValue()))
          .map(RadioOption::getButton)
          .filter(Control::getEnabled)
          .findFirst()
          .ifPresent(button -> button.setSelection(true));
      selectedValue = findSelectedValue();
    }
    // Runs the change hook once for the initial selection, which also rewrites the stored button
    // text.
    onSelectionChanged(selectedValue);
  }

  protected void saveSelectedLabel() {
    // Matches options by identity with selectedValue and stores the first match's button text;
    // with no match, the stored text is left as it was.
    options.stream()
        .filter(b -> b.getValue() == selectedValue)
        .map(RadioOption::getButtonText)
        .findFirst()
        .ifPresent(selectedLabel -> getPropertyStore().setProperty("buttonText", selectedLabel));
  }

  private Object findSelectedValue() {
    return options.stream()
        .filter(b -> b.getButton().isEnabled())
        .filter(option -> option.getButton().getSelection())
        .map(RadioOption::getValue)
        .findFirst()
        .orElse(null);
  }

  /**
   * Selects the first option whose value equals the argument and clears every other button; if
   * none matches, nothing changes. Returns the resulting selectedValue and neither calls
   * onSelectionChanged nor updates the description.
   */
  protected Object selectValue(Object value) {
    RadioOption optionToSelect = options.stream()
        .filter(option -> option.getValue().equals(value))
        .findAny()
        .orElse(null);
    if (optionToSelect != null) {
      options.forEach(option -> {
        option.getButton().setSelection(option == optionToSelect);
      });
      selectedValue = optionToSelect.getValue();
    }
    return selectedValue;
  }

  public Object getSelectedValue() {
    return selectedValue;
  }

  protected abstract Object getDefaultValue();

  protected void onSelectionChanged(Object newValue) {
    saveSelectedLabel();
  }

  protected void updateDescription() {
    // Shows the first selected button's description, or "Please select" when no button is
    // selected.
    descriptionLabel.setText(
        options.stream()
            .filter(b -> b.getButton().getSelection())
            .map(RadioOption::getDescription)
            .findFirst()
            .orElse("Please select")
    );
  }

  @Override
  public void refresh() {
    updateDescription();
    super.refresh();
  }

  @Override
  public String validate() {
    if (getSelectedValue() == null) {
      return "Please make a selection";
    }
    return super.validate();
  }
}
