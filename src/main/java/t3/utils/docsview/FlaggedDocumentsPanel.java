package t3.utils.docsview;

import org.eclipse.swt.widgets.Composite;

import t3.utils.collection.QueryCollection;
import t3.utils.tips.QuickTipArea;

/**
 * A documents panel whose tips in the tip area can be turned off.
 */
public class FlaggedDocumentsPanel extends DocumentsPanel {
    /**
     * When false, this panel shows no tip of its own, not even the inherited one.
     */
    private final boolean contextTips;

    public FlaggedDocumentsPanel(Composite parent, QueryCollection queryCollection, QuickTipArea quickTipArea, boolean contextTips) {
        super(parent, queryCollection, quickTipArea);
        this.contextTips = contextTips;
    }

    @Override
    protected String getQuickTip() {
        // Returns an empty tip rather than a shortened one, so nothing of the inherited tip is
        // shown.
        return contextTips ? super.getQuickTip() : "";
    }
}
