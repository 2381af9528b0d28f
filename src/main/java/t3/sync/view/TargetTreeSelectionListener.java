package t3.sync.view;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

import t3.utils.docsview.ActionState;

/**
 * Makes the target pane the current one and enables "Sync selected" when its selection can
 * be copied to the source.
 */
class TargetTreeSelectionListener extends SelectionAdapter {

  private final SyncViewContainer view;

  TargetTreeSelectionListener(SyncViewContainer view) {
    this.view = view;
  }

  @Override
  public void widgetSelected(SelectionEvent e) {
    view.setCurrentPane(view.targetPane);
    ActionState state = view.targetPane.getActionState();
    view.updateActionStates(state, view.targetPane);
    // Any of the four copy-to-source kinds enables the button.
    view.syncSelectedToSourceButton.setEnabled(state.canCopySelectedToSource() || state.canCopyDocumentToSource()
        || state.canCopyFieldToSource() || state.canCopyElementsToSource());
    // Redrawn so the links between the trees follow the new selection.
    view.diffArea.redraw();
  }
}
