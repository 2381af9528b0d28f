package t3.sync.view;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

import t3.utils.docsview.ActionState;

/**
 * Makes the source pane the current one and enables "Sync selected" when its selection can
 * be copied to the target.
 */
class SourceTreeSelectionListener extends SelectionAdapter {

  private final SyncViewContainer view;

  SourceTreeSelectionListener(SyncViewContainer view) {
    this.view = view;
  }

  @Override
  public void widgetSelected(SelectionEvent e) {
    view.setCurrentPane(view.sourcePane);
    ActionState state = view.sourcePane.getActionState();
    view.updateActionStates(state, view.sourcePane);
    // Any of the four copy-to-target kinds enables the button.
    view.syncSelectedToTargetButton.setEnabled(state.canCopySelectedToTarget() || state.canCopyDocumentToTarget()
        || state.canCopyFieldToTarget() || state.canCopyElementsToTarget());
    // Redrawn so the links between the trees follow the new selection.
    view.diffArea.redraw();
  }
}
