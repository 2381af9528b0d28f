package t3.utils.export;

import t3.utils.document.Document;

/**
 *
 * Import event listener.
 * 
 */
public interface ImportListener {

    /**
     * Progress text for display during the import.
     */
    void status(String message);

    void skipped(Document doc);

    /**
     * May be called more than once in a run, for example when closing fails after an earlier
     * error.
     */
    void failed(Exception ex);

    void done();

}
