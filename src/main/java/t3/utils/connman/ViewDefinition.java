package t3.utils.connman;

import t3.utils.document.Document;

/**
 * What a view is made of: {viewOn: ..., pipeline: [...]}, as given by listCollections.
 */
public class ViewDefinition {
    private final Document definition;

    public ViewDefinition(Document definition) {
        // The document is kept as given; getDefinition returns this same object.
        this.definition = definition;
    }

    public Document getDefinition() {
        return definition;
    }
}
