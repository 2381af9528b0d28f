package t3.sync.view;

import com.google.common.base.Predicate;

import t3.sync.ui.model.SyncRow;

/**
 * Accepts the rows whose state the row-type filter shows.
 */
class VisibleRowPredicate implements Predicate<Object> {

  private final SyncViewContainer view;

  VisibleRowPredicate(SyncViewContainer view) {
    this.view = view;
  }

  @Override
  public boolean apply(Object row) {
    // Every row must be a SyncRow; any other object throws ClassCastException.
    return view.visibleTypes.contains(((SyncRow) row).getDiffState());
  }
}
