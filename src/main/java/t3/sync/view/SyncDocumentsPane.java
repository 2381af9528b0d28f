package t3.sync.view;

import java.util.HashSet;
import java.util.Set;

import org.eclipse.swt.widgets.Composite;

import t3.sync.config.SyncCriteria;
import t3.sync.config.SyncOptions;
import t3.utils.QueryUtils;
import t3.utils.docsview.DocumentsPane;
import t3.utils.docsview.controller.impl.DocumentsViewFactory;
import t3.utils.document.Field;
import t3.utils.mongo.DocumentHelper;

/**
 * One side of the comparison: the documents of a collection as read with its filter.
 */
class SyncDocumentsPane extends DocumentsPane {

  /**
   * Fields the comparison passes over; no option sets any yet.
   */
  final Set<Field> ignoredFields = new HashSet<>();

  /**
   * The projection the documents are read with; blank for none.
   */
  String projection = null;

  /**
   * Starts null; isFiltered asks QueryUtils.isEmpty whether a filter is set.
   */
  private String filter = null;

  SyncDocumentsPane(Composite parent, SyncViewContainer view, DocumentHelper helper,
      DocumentsViewFactory viewFactory) {
    super(parent, view, helper, viewFactory);
  }

  /**
   * Whether the documents are read with a filter, so that the pane shows only some of them.
   */
  boolean isFiltered() {
    return !QueryUtils.isEmpty(filter);
  }

  /**
   * Only records the filter; the documents are not read again here.
   */
  void setFilter(String filter) {
    this.filter = filter;
  }

  /**
   * SyncOptions holds no options yet, so there is nothing to apply, clear or reset.
   */
  void applyOptions(SyncOptions options) {
  }

  void clearOptions(SyncOptions options) {
  }

  void resetOptions(SyncOptions options) {
  }

  /**
   * SyncCriteria holds no criteria yet, so there is nothing to apply.
   */
  void applyCriteria(SyncCriteria criteria) {
  }
}
