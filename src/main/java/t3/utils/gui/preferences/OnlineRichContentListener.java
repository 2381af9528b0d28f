package t3.utils.gui.preferences;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;

import t3.utils.swt.SwtUtils;

/**
 * The Online tab's rich-content box (commercial licences): keeps the General tab's box showing
 * the same choice.
 */
class OnlineRichContentListener extends SelectionAdapter {

    final PreferencesDialog dialog;

    OnlineRichContentListener(final PreferencesDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void widgetSelected(final SelectionEvent e) {
        // The General tab's box is found through the tab folder's data, which
        // RichContentListener's constructor sets. It may be missing or disposed, so it is checked
        // first.
        final Button general = (Button) dialog.tabFolder.getData(RichContentListener.GENERAL_BOX);
        if (!SwtUtils.isNullOrDisposed(general))
            general.setSelection(((Button) e.widget).getSelection());
    }
}
