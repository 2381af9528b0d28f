package t3.utils.gui.preferences;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;

/**
 * The General tab's rich-content box. For commercial licences the dialog's richContentButton is
 * the Online tab's box, the one that is saved, so a change here is carried over to it.
 */
class RichContentListener extends SelectionAdapter {
    /**
     * The tab folder's data key of the General tab's box, for OnlineRichContentListener.
     */
    static final String GENERAL_BOX = "generalRichContentButton";

    final PreferencesDialog dialog;

    RichContentListener(final PreferencesDialog dialog) {
        this.dialog = dialog;
        // Made right after the General tab's box, while richContentButton still holds it.
        dialog.tabFolder.setData(GENERAL_BOX, dialog.richContentButton);
    }

    @Override
    public void widgetSelected(final SelectionEvent e) {
        // Copies the General tab's choice into the box that is saved. setSelection fires no
        // selection event, so this and OnlineRichContentListener don't call each other in a loop.
        dialog.richContentButton.setSelection(((Button) e.widget).getSelection());
    }
}
