package t3.utils.docsview;

import t3.utils.document.Document;
import t3.utils.document.DocumentList;
import t3.utils.document.Field;
import t3.utils.holder.PageView;

/**
 * The view a DocumentsController works for. The controller runs database work off the UI thread
 * and reports back through these calls; every operation it starts ends with finishOperation,
 * directly or through showFailure, showOperationError or onUpdateError.
 */
public interface DocsViewClient {
    /**
     * The controller's threads must go through this for any change to the view.
     */
    void asyncExecOnUiThread(Runnable runnable);

    /**
     * Progress as complete out of total, e.g. 40 of 200.
     */
    void updateProgress(long complete, long total);

    /**
     * Reached once per operation, on success and on failure alike.
     */
    void finishOperation();

    void showOperationError(String title, String message);

    void showFailure(String title, Throwable error);

    void showError(String title, String message, Throwable error);

    void showInfo(String title, String message);

    void onUpdateError(Field field, Object oldValue, Throwable error);

    void onRenameError(Field field, String oldKey, Throwable error);

    void onDocumentReplaced(Document document, Document newDocument);

    void onDocumentChanged(Document document);

    void refreshDocument(Document document);

    void refreshField(Field field);

    void removeField(Field field);

    void onTreeChanged(Field field, TreeChange change);

    void onFieldUpdated(Field field);

    SyncOperation getPendingOperation();

    void setPendingOperation(SyncOperation operation);

    boolean isCurrentOperation(SyncOperation operation);

    boolean isReadOnly();

    DocumentList getProjection();

    PageView getViewContainer();

    /**
     * Shows an error that ended an action.
     */
    default void handleError(String message, Throwable error) {
        // The dialog is always titled "Error".
        showError("Error", message, error);
    }
}
