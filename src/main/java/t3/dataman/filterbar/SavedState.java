/*
 * Snapshots the FilterPanel's include check buttons, embedded-fields button and database and
 * collection combos at construction, and writes them back with restore. The fields are final, so
 * capturing a later state needs a new instance. A combo at index 0 or below is stored as an empty
 * string.
 */
package t3.dataman.filterbar;

public class SavedState {
  public final boolean includeValues;
  public final boolean includeFields;
  public final boolean includeIndexes;
  public final boolean includeKeys;
  public final boolean includeNulls;
  public final boolean includeEmpty;
  public final boolean includeHidden;
  public final boolean embeddedFields;
  public final String database;
  public final String collection;

  /**
   * The panel whose widgets are read here and written back in restore.
   */
  final FilterPanel owner;

  public SavedState(FilterPanel owner) {
    super();
    this.owner = owner;
    includeValues = owner.valuesButton.getSelection();
    includeFields = owner.fieldsButton.getSelection();
    includeIndexes = owner.indexesButton.getSelection();
    includeKeys = owner.keysButton.getSelection();
    includeNulls = owner.nullsButton.getSelection();
    includeEmpty = owner.emptyButton.getSelection();
    includeHidden = owner.hiddenButton.getSelection();
    embeddedFields = owner.embeddedFieldsButton.getSelection();
    // Example: selection index 2 stores that combo's text, while index 0 or -1 stores an empty
    // string.
    database = owner.databaseCombo.getSelectionIndex() > 0 ? owner.databaseCombo.getText() : "";
    collection = owner.collectionCombo.getSelectionIndex() > 0 ? owner.collectionCombo.getText() : "";
  }

  public void restore() {
    owner.valuesButton.setSelection(includeValues);
    owner.fieldsButton.setSelection(includeFields);
    owner.indexesButton.setSelection(includeIndexes);
    owner.keysButton.setSelection(includeKeys);
    owner.nullsButton.setSelection(includeNulls);
    owner.emptyButton.setSelection(includeEmpty);
    owner.hiddenButton.setSelection(includeHidden);
    owner.embeddedFieldsButton.setSelection(embeddedFields);

    // An empty saved database leaves owner.database unchanged; it is also absent from the name
    // list, so indexOf gives -1 and the combo below selects entry 0.
    owner.database = database.isEmpty() ? owner.database : database;
    owner.selectedCollection = collection;

    // Entry 0 of the combo is the empty choice, so database names start at 1
    owner.databaseCombo.select(owner.dbManager().getDatabaseNames().indexOf(database) + 1);
    // Collections are rebuilt only after the database combo and selectedCollection have been set.
    owner.refreshCollections();
  }

}
