package t3.utils.docsview.controller.impl;

import t3.utils.docsview.DocumentTreeView;
import t3.utils.docsview.DocumentsPane;
import t3.utils.holder.PageView;

/**
 * Makes the views that panes show their documents in.
 */
public class DocumentsViewFactory {

    /**
     * Makes a new view on every call; nothing is cached.
     */
    public DocumentTreeView createTreeView(DocumentsPane pane, PageView client) {
        return new DocumentTreeView(pane, client);
    }
}
