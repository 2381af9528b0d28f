package t3.utils.docsview;

import org.eclipse.swt.widgets.Composite;

import t3.utils.Metadata;
import t3.utils.collection.QueryCollection;
import t3.utils.tips.QuickTipArea;

/**
 * A documents panel that also tells, in the tip area, what is known about its result.
 */
public class MetaDocumentsPanel extends DocumentsPanel {
    private final Metadata metadata;

    /**
     * metadata must not be null: getQuickTip reads its description every time the tip is shown.
     */
    public MetaDocumentsPanel(Composite parent, QueryCollection queryCollection, QuickTipArea quickTipArea, Metadata metadata) {
        super(parent, queryCollection, quickTipArea);
        this.metadata = metadata;
    }

    @Override
    protected String getQuickTip() {
        // The inherited tip comes first, then the description after a colon.
        return super.getQuickTip() + ": " + metadata.getDescription();
    }
}
