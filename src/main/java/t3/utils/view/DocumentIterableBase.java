package t3.utils.view;

import org.bson.BSONObject;

/**
 * A view on documents: the order in which a document's keys are shown. By default that is the
 * document's own order.
 */
public abstract class DocumentIterableBase {

    public DocumentIterableBase() {
    }

    public Iterable getKeys(BSONObject document) {
        // Subclasses override this to show the keys in another order.
        return document.keySet();
    }
}
