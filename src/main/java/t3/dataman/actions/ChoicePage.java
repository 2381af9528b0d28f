package t3.dataman.actions;

import java.util.Arrays;
import java.util.List;

import t3.utils.gui.RadioOption;
import t3.utils.gui.wizard.RadioChoicePage;
import t3.utils.options.ImportMode;
import t3.utils.settings.PropertyStore;

/**
 * A wizard page choosing one of a few options, the given one first unless another was chosen last
 * time. A change of choice updates the wizard's buttons.
 */
class ChoicePage extends RadioChoicePage {
    /**
     * Used when no earlier choice is kept in the property store.
     */
    private final Object defaultValue;

    ChoicePage(String title, PropertyStore propertyStore, List<RadioOption> options, Object defaultValue) {
        super(title, propertyStore, options, 50, 3);
        this.defaultValue = defaultValue;
    }

    /**
     * What an import or copy does with documents whose _id the target collection already has.
     */
    static ChoicePage importModes(PropertyStore propertyStore) {
        // Abort is the default, so nothing in the target is changed unless another mode is chosen.
        return new ChoicePage("Import mode", propertyStore, Arrays.asList(
                new RadioOption("Abort on a clash", "Stop at the first document whose _id is already in the collection.", ImportMode.ABORT),
                new RadioOption("Skip on a clash", "Leave out the documents whose _id is already in the collection.", ImportMode.SKIP),
                new RadioOption("Overwrite on a clash", "Replace the documents there that have the same _id.", ImportMode.OVERWRITE_EXISTING),
                new RadioOption("New _id on a clash", "Insert a document whose _id is already there under a new _id.", ImportMode.INSERT_WITH_NEW_ID_ON_CLASH),
                new RadioOption("Always a new _id", "Insert every document under a new _id.", ImportMode.ALWAYS_INSERT_WITH_NEW_ID),
                new RadioOption("Drop the collection first", "Drop the collection, then insert the documents into it anew.", ImportMode.DROP_EXISTING_COLLECTION)),
                ImportMode.ABORT);
    }

    @Override
    protected Object getDefaultValue() {
        return defaultValue;
    }

    @Override
    protected void onSelectionChanged(Object newValue) {
        super.onSelectionChanged(newValue);
        // Selection changes while another page is current leave the wizard's buttons alone.
        if (isCurrentPage()) {
            getContainer().updateButtons();
        }
    }
}
