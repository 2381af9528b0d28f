package t3.sync.view;

import t3.utils.docsview.TreeActionHandler;
import t3.utils.document.ContainerField;
import t3.utils.document.Field;

/**
 * Edits the value of a field double-clicked in one of the trees.
 */
class SyncTreeActionHandler implements TreeActionHandler {

  private final SyncDocumentsPane pane;
  private final SyncViewContainer view;

  SyncTreeActionHandler(SyncDocumentsPane pane, SyncViewContainer view) {
    this.pane = pane;
    this.view = view;
  }

  @Override
  public void onDefaultAction(Field field) {
    if (field instanceof ContainerField) {
      return;
    }
    view.setModel(pane);
    view.editSelectedValue();
  }
}
