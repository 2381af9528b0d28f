/*
 * Switches filtering off and on from the panel's no-filter button. When the button is checked, the
 * database, collection, embedded-fields and tree controls are disabled, and the current choices
 * are saved in a SavedState and then cleared. When it is unchecked, the controls are enabled again
 * and any saved choices are restored. updateState runs on the panel after either branch.
 */
package t3.dataman.filterbar;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

class NoFilterToggleListener extends SelectionAdapter {
  /**
   * Stays null until filtering is first switched off, so turning it back on before then restores
   * nothing.
   */
  private SavedState savedState = null;
  final FilterPanel owner;

  NoFilterToggleListener(FilterPanel owner) {
    super();
    this.owner = owner;
  }

  @Override
  public void widgetSelected(SelectionEvent event) {
    super.widgetSelected(event);

    // The inverse of the button, so a checked no-filter button disables the controls.
    boolean enabled = !owner.noFilterButton.getSelection();

    owner.databaseCombo.setEnabled(enabled);
    owner.collectionCombo.setEnabled(enabled);
    owner.embeddedFieldsButton.setEnabled(enabled);
    owner.filterTree.setEnabled(enabled);

    if (enabled) {
      if (savedState != null) {
        savedState.restore();
      }
    } else {
      // Remember the current choices so they come back when filtering is switched on again
      savedState = new SavedState(owner);
      // Index 0 of each combo is the empty choice, so these selections clear the database and
      // collection.
      owner.databaseCombo.select(0);
      owner.collectionCombo.select(0);
      owner.embeddedFieldsButton.setSelection(false);
      owner.valuesButton.setSelection(false);
      owner.indexesButton.setSelection(false);
      owner.nullsButton.setSelection(false);
      owner.fieldsButton.setSelection(false);
      owner.keysButton.setSelection(false);
      owner.emptyButton.setSelection(false);
    }

    owner.updateState();

  }
}
