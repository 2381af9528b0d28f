package t3.sync.view;

import java.util.List;

import org.pmw.tinylog.Logger;

import t3.sync.ui.model.SyncRow;
import t3.utils.document.DocumentList;

/**
 * Reads and compares the documents of a page of rows off the UI thread, then shows them. A fetch
 * that was interrupted, or replaced by a later request, shows nothing.
 */
class DocumentFetcher implements Runnable {

  private final SyncViewContainer view;
  private final List rows;
  private final int offset;
  private final int pageSize;
  private final int requestCounter;
  /**
   * Volatile because interrupt() is called from another thread while run() is reading rows off the
   * UI thread.
   */
  private volatile boolean interrupted = false;

  DocumentFetcher(SyncViewContainer view, List rows, int offset, int pageSize, int requestCounter) {
    this.view = view;
    this.rows = rows;
    this.offset = offset;
    this.pageSize = pageSize;
    this.requestCounter = requestCounter;
  }

  public void interrupt() {
    interrupted = true;
  }

  @Override
  public void run() {
    DocumentList sourceDocs = DocumentList.create("source");
    DocumentList targetDocs = DocumentList.create("target");
    try {
      // Clamped to the row count: with 45 rows, offset 40 and page size 20, the page ends at 45.
      // An offset at or past the end reads nothing and shows empty lists.
      int end = Math.min(rows.size(), offset + pageSize);
      // Checked before each row so an interrupt stops the reading early; what was read is then
      // dropped on the UI thread.
      for (int i = offset; i < end && !interrupted; i++) {
        SyncRow row = (SyncRow) rows.get(i);
        DocumentPair pair = view.compareRow(view.buildRowData(row), row);
        if (pair == null) {
          // Neither document can be read (deleted or filtered out since the rows were made, or
          // unreadable): both sides say so, and the trees stay aligned.
          Object id = row.getSourceId() != null ? row.getSourceId() : row.getTargetId();
          pair = new DocumentPair(view.loadDocument(id, null), view.loadDocument(id, null));
          // Both loaded documents are placed on their sides so the trees show them like any other
          // pair.
          pair.updateSourceStates();
          pair.updateTargetStates();
        }
        sourceDocs.add(pair.getSource());
        targetDocs.add(pair.getTarget());
      }
    } catch (RuntimeException e) {
      // Logged on the worker thread. The dialog is shown on the UI thread, and only for the
      // current request.
      Logger.error(e, "Failed to read the documents to compare");
      view.asyncExecOnUiThread(() -> {
        // Same check as on success: a stale or interrupted fetch reports no failure.
        if (!interrupted && requestCounter == view.requestCounter) {
          view.showFailure("Retrieving documents failed", e);
        }
      });
      // Returns so the partly filled lists are never shown.
      return;
    }
    view.asyncExecOnUiThread(() -> {
      // A counter that no longer matches the view's means a later request replaced this one.
      if (interrupted || requestCounter != view.requestCounter) {
        return;
      }
      // The view's lists are only written here, on the UI thread.
      view.sourceDocs = sourceDocs;
      view.targetDocs = targetDocs;
      view.onPageLoaded(offset);
      view.finishOperation();
    });
  }
}
