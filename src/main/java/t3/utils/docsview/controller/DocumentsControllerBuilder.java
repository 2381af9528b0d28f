package t3.utils.docsview.controller;

import t3.utils.docsview.DocsViewClient;
import t3.utils.docsview.DocumentsController;
import t3.utils.docsview.controller.impl.DocumentsViewFactory;

/**
 * Builds the controller that runs the changes of a view's documents.
 */
public class DocumentsControllerBuilder {
    /**
     * The factory is that of the views the controller's view shows; the controller makes none.
     */
    public DocumentsControllerBuilder(DocumentsViewFactory viewFactory) {
    }

    /**
     * The controller's calls name the view they work for, so it needs none of its own.
     */
    public DocumentsController build(DocsViewClient client) {
        // Neither the factory nor the client is kept, and every call returns a new controller.
        return new DocumentsController();
    }
}
