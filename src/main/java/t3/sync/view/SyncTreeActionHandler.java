/*
 * Builds the context menu of one pane's tree and handles double-clicks there, turning each into
 * calls on the shared view. The menu is rebuilt every time it is shown, from an ActionState read
 * after this pane is made the current one, so its items match the present selection and act on
 * this pane. Copy and pull items appear only when they can run. The edit, delete, JSON and copy
 * items are always present and are just disabled when they do not apply.
 */
package t3.sync.view;

import static t3.utils.compare.Location.SOURCE;
import static t3.utils.compare.Location.TARGET;

import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;

import t3.utils.docsview.ActionState;
import t3.utils.docsview.CopyFormat;
import t3.utils.docsview.TreeActionHandler;
import t3.utils.document.ContainerField;
import t3.utils.document.DiffState;
import t3.utils.document.Document;
import t3.utils.document.Field;

/**
 * The actions of a tree: double-click edits the value of a field, and the context menu offers
 * the copy and pull actions the selection allows (as Ctrl+I copies into the target and Ctrl+U
 * into the source), the edits, the JSON view and copying to the clipboard.
 */
class SyncTreeActionHandler implements TreeActionHandler {

  private final SyncDocumentsPane pane;
  private final SyncViewContainer view;

  SyncTreeActionHandler(SyncDocumentsPane pane, SyncViewContainer view) {
    this.pane = pane;
    this.view = view;
    // One menu is created per handler and reused; the SWT.Show listener rebuilds its items just
    // before each display.
    Menu menu = new Menu(pane.getTreeView().getTree());
    menu.addListener(SWT.Show, e -> fillMenu(menu));
    pane.getTreeView().getTree().setMenu(menu);
  }

  @Override
  public void onDefaultAction(Field field) {
    // A double-click edits only a non-container field, and only when the selection allows editing.
    // actionState() also makes this pane current, so editSelectedValue acts on it.
    if (field instanceof ContainerField || !actionState().isEditValueEnabled()) {
      return;
    }
    view.editSelectedValue();
  }

  /**
   * The actions of the pane's selection, the pane being made the current one.
   */
  private ActionState actionState() {
    // The pane is made current before its state is read and the view updated, so the state, and
    // any action chosen from it, refer to this pane.
    view.setCurrentPane(pane);
    ActionState state = pane.getActionState();
    view.updateActionStates(state, pane);
    return state;
  }

  private void fillMenu(Menu menu) {
    // Old items are disposed first, because the menu object is reused and its items would
    // otherwise pile up on each show.
    for (MenuItem item : menu.getItems()) {
      item.dispose();
    }
    ActionState state = actionState();
    copyItem(menu, state.canCopySelectedToTarget(), "Sync Selected to Target\tCtrl+I", () -> view.copySelectedItems(SOURCE));
    copyItem(menu, state.canCopySelectedToSource(), "Sync Selected to Source\tCtrl+U", () -> view.copySelectedItems(TARGET));
    copyItem(menu, state.canCopyDocumentToTarget(), "Copy Document to Target\tCtrl+I", () -> view.copyDocumentTo(TARGET));
    copyItem(menu, state.canCopyDocumentToSource(), "Copy Document to Source\tCtrl+U", () -> view.copyDocumentTo(SOURCE));
    copyItem(menu, state.canPullDocumentFromSource(), "Pull Document from Source\tCtrl+I", () -> view.pullDocumentFrom(SOURCE));
    copyItem(menu, state.canPullDocumentFromTarget(), "Pull Document from Target\tCtrl+U", () -> view.pullDocumentFrom(TARGET));
    copyItem(menu, state.canCopyFieldToTarget(), "Copy Field to Target\tCtrl+I", () -> view.copyFieldTo(TARGET));
    copyItem(menu, state.canCopyFieldToSource(), "Copy Field to Source\tCtrl+U", () -> view.copyFieldTo(SOURCE));
    copyItem(menu, state.canPullFieldFromSource(), "Pull Field from Source\tCtrl+I", () -> view.pullFieldFrom(SOURCE));
    copyItem(menu, state.canPullFieldFromTarget(), "Pull Field from Target\tCtrl+U", () -> view.pullFieldFrom(TARGET));
    copyItem(menu, state.canCopyElementsToTarget(), "Copy Extra Elements to Target\tCtrl+I", () -> view.copyElementsTo(TARGET));
    copyItem(menu, state.canCopyElementsToSource(), "Copy Extra Elements to Source\tCtrl+U", () -> view.copyElementsTo(SOURCE));
    copyItem(menu, state.canPullElementsFromSource(), "Pull Extra Elements from Source\tCtrl+I", () -> view.pullElementsFrom(SOURCE));
    copyItem(menu, state.canPullElementsFromTarget(), "Pull Extra Elements from Target\tCtrl+U", () -> view.pullElementsFrom(TARGET));
    // The separator is added only when some copy or pull item was, so the menu does not open on a
    // leading separator.
    if (menu.getItemCount() > 0) {
      new MenuItem(menu, SWT.SEPARATOR);
    }

    // The edits act on a single field of a document; placeholders have none.
    List<Field> selected = pane.getSelectedFields();
    // The edits need exactly one selected field; with none or several, field is null and every
    // edit item is disabled.
    Field field = selected.size() == 1 ? selected.get(0) : null;
    boolean edit = field != null && state.isEditValueEnabled();
    // A Document itself has no value or key to edit or remove; only its fields do.
    boolean inDocument = edit && !(field instanceof Document);
    item(menu, inDocument, "Edit Value...", view::editSelectedValue);
    // When inDocument is false, the condition stops before isArrayElement is called, so field is
    // never null there. Array elements have no key to rename.
    item(menu, inDocument && !field.isArrayElement(), "Rename Key...", view::renameKey);
    item(menu, edit && field instanceof ContainerField, "Add Field or Element...", view::addFieldOrElement);
    item(menu, inDocument, "Remove", view::removeElement);
    // Delete Document is disabled for documents whose state is in ONE_SIDE_OTHER_SIDE_ONLY. Unlike
    // the edits, it does not depend on isEditValueEnabled.
    Document document = field == null ? null : field.getDocument();
    item(menu, document != null && !DiffState.ONE_SIDE_OTHER_SIDE_ONLY.contains(document.getDiffState()),
        "Delete Document", view::deleteDocument);
    new MenuItem(menu, SWT.SEPARATOR);
    // View JSON needs exactly one selected field; Copy needs any nonempty selection and writes it
    // as JSON.
    item(menu, field != null, "View JSON", view::viewJson);
    item(menu, !selected.isEmpty(), "Copy", () -> view.copyToClipboard(CopyFormat.JSON));
  }

  /**
   * A copy or pull item, only added when it can run.
   */
  private static void copyItem(Menu menu, boolean can, String text, Runnable action) {
    // Items that cannot run are left out rather than disabled, so the menu lists only the
    // transfers that apply.
    if (can) {
      item(menu, true, text, action);
    }
  }

  private static void item(Menu menu, boolean enabled, String text, Runnable action) {
    MenuItem item = new MenuItem(menu, SWT.PUSH);
    item.setText(text);
    item.setEnabled(enabled);
    item.addListener(SWT.Selection, e -> action.run());
  }
}
