/*
 * Holds one flag for each action a pane can offer on its current selection. The constructor sets
 * the sixteen edit flags from a single argument, while the fourteen copy and pull flags keep
 * Java's default of false until their setters are called. A setter changes only its own flag, so a
 * pane builds the state first and then narrows or widens single actions. Readers return the value
 * last set, or the constructor's value when none was.
 */
package t3.utils.docsview;

/**
 * Which actions can be run on the selection of a pane: the edit actions, which all start as the
 * constructor says, and the copy and pull actions of a comparison, which all start off.
 */
public class ActionState {
    /**
     * The sixteen edit flags, from here through pasteEnabled, are each given the constructor's
     * argument.
     */
    private boolean insertBeforeEnabled;
    private boolean insertAfterEnabled;
    private boolean duplicateEnabled;
    private boolean cutEnabled;
    private boolean addFirstElementEnabled;
    private boolean addLastElementEnabled;
    private boolean removeFirstElementEnabled;
    private boolean removeLastElementEnabled;
    private boolean moveUpEnabled;
    private boolean moveDownEnabled;
    private boolean addFieldEnabled;
    private boolean addElementEnabled;
    private boolean editValueEnabled;
    private boolean renameKeyEnabled;
    private boolean removeEnabled;
    private boolean pasteEnabled;
    /**
     * Comparison flags come in pairs, one for each direction; nothing here keeps the two sides of
     * a pair in step or mutually exclusive.
     */
    private boolean copySelectedToTarget;
    private boolean copySelectedToSource;
    private boolean copyDocumentToTarget;
    private boolean copyDocumentToSource;
    private boolean copyFieldToTarget;
    private boolean copyFieldToSource;
    private boolean copyElementsToTarget;
    private boolean copyElementsToSource;
    /**
     * Pull flags are set apart from the copy flags, so a pane may allow pulling a document without
     * allowing the copy toward the same side.
     */
    private boolean pullDocumentFromSource;
    private boolean pullDocumentFromTarget;
    private boolean pullFieldFromSource;
    private boolean pullFieldFromTarget;
    private boolean pullElementsFromSource;
    private boolean pullElementsFromTarget;

    /**
     * With false, all sixteen edit actions start off; with true, all start on. Either way the
     * fourteen copy and pull flags stay false, as the constructor never touches them.
     */
    public ActionState(boolean editEnabled) {
        this.insertBeforeEnabled = editEnabled;
        this.insertAfterEnabled = editEnabled;
        this.duplicateEnabled = editEnabled;
        this.cutEnabled = editEnabled;
        this.addFirstElementEnabled = editEnabled;
        this.addLastElementEnabled = editEnabled;
        this.removeFirstElementEnabled = editEnabled;
        this.removeLastElementEnabled = editEnabled;
        this.moveUpEnabled = editEnabled;
        this.moveDownEnabled = editEnabled;
        this.addFieldEnabled = editEnabled;
        this.addElementEnabled = editEnabled;
        this.editValueEnabled = editEnabled;
        this.renameKeyEnabled = editEnabled;
        this.removeEnabled = editEnabled;
        this.pasteEnabled = editEnabled;
    }

    /**
     * Like the other setters, this overrides only this flag and leaves the constructor's value for
     * every other one.
     */
    public void setInsertBeforeEnabled(boolean enabled) {
        this.insertBeforeEnabled = enabled;
    }

    public void setInsertAfterEnabled(boolean enabled) {
        this.insertAfterEnabled = enabled;
    }

    public void setDuplicateEnabled(boolean enabled) {
        this.duplicateEnabled = enabled;
    }

    public void setCutEnabled(boolean enabled) {
        this.cutEnabled = enabled;
    }

    public void setAddFirstElementEnabled(boolean enabled) {
        this.addFirstElementEnabled = enabled;
    }

    public void setAddLastElementEnabled(boolean enabled) {
        this.addLastElementEnabled = enabled;
    }

    public void setRemoveFirstElementEnabled(boolean enabled) {
        this.removeFirstElementEnabled = enabled;
    }

    public void setRemoveLastElementEnabled(boolean enabled) {
        this.removeLastElementEnabled = enabled;
    }

    public void setMoveUpEnabled(boolean enabled) {
        this.moveUpEnabled = enabled;
    }

    public void setMoveDownEnabled(boolean enabled) {
        this.moveDownEnabled = enabled;
    }

    public void setAddFieldEnabled(boolean enabled) {
        this.addFieldEnabled = enabled;
    }

    public void setAddElementEnabled(boolean enabled) {
        this.addElementEnabled = enabled;
    }

    public void setEditValueEnabled(boolean enabled) {
        this.editValueEnabled = enabled;
    }

    /**
     * Returns the constructor's argument until setEditValueEnabled is called.
     */
    public boolean isEditValueEnabled() {
        return editValueEnabled;
    }

    public void setRenameKeyEnabled(boolean enabled) {
        this.renameKeyEnabled = enabled;
    }

    public boolean isRenameKeyEnabled() {
        return renameKeyEnabled;
    }

    public void setRemoveEnabled(boolean enabled) {
        this.removeEnabled = enabled;
    }

    public boolean isRemoveEnabled() {
        return removeEnabled;
    }

    public void setPasteEnabled(boolean enabled) {
        this.pasteEnabled = enabled;
    }

    public void setCopySelectedToTarget(boolean enabled) {
        this.copySelectedToTarget = enabled;
    }

    /**
     * Returns false for a new state whatever the constructor was given, until
     * setCopySelectedToTarget(true) is called.
     */
    public boolean canCopySelectedToTarget() {
        return copySelectedToTarget;
    }

    public void setCopySelectedToSource(boolean enabled) {
        this.copySelectedToSource = enabled;
    }

    public boolean canCopySelectedToSource() {
        return copySelectedToSource;
    }

    public void setCopyDocumentToTarget(boolean enabled) {
        this.copyDocumentToTarget = enabled;
    }

    public boolean canCopyDocumentToTarget() {
        return copyDocumentToTarget;
    }

    public void setCopyDocumentToSource(boolean enabled) {
        this.copyDocumentToSource = enabled;
    }

    public boolean canCopyDocumentToSource() {
        return copyDocumentToSource;
    }

    public void setCopyFieldToTarget(boolean enabled) {
        this.copyFieldToTarget = enabled;
    }

    public boolean canCopyFieldToTarget() {
        return copyFieldToTarget;
    }

    public void setCopyFieldToSource(boolean enabled) {
        this.copyFieldToSource = enabled;
    }

    public boolean canCopyFieldToSource() {
        return copyFieldToSource;
    }

    public void setCopyElementsToTarget(boolean enabled) {
        this.copyElementsToTarget = enabled;
    }

    public boolean canCopyElementsToTarget() {
        return copyElementsToTarget;
    }

    public void setCopyElementsToSource(boolean enabled) {
        this.copyElementsToSource = enabled;
    }

    public boolean canCopyElementsToSource() {
        return copyElementsToSource;
    }

    public void setPullDocumentFromSource(boolean enabled) {
        this.pullDocumentFromSource = enabled;
    }

    /**
     * Pulling the document from the source side is tracked apart from pulling it from the target,
     * each reading its own flag.
     */
    public boolean canPullDocumentFromSource() {
        return pullDocumentFromSource;
    }

    public void setPullDocumentFromTarget(boolean enabled) {
        this.pullDocumentFromTarget = enabled;
    }

    public boolean canPullDocumentFromTarget() {
        return pullDocumentFromTarget;
    }

    public void setPullFieldFromSource(boolean enabled) {
        this.pullFieldFromSource = enabled;
    }

    public boolean canPullFieldFromSource() {
        return pullFieldFromSource;
    }

    public void setPullFieldFromTarget(boolean enabled) {
        this.pullFieldFromTarget = enabled;
    }

    public boolean canPullFieldFromTarget() {
        return pullFieldFromTarget;
    }

    public void setPullElementsFromSource(boolean enabled) {
        this.pullElementsFromSource = enabled;
    }

    public boolean canPullElementsFromSource() {
        return pullElementsFromSource;
    }

    public void setPullElementsFromTarget(boolean enabled) {
        this.pullElementsFromTarget = enabled;
    }

    /**
     * The last of the fourteen comparison readers; like the others, it returns false until its
     * setter turns it on.
     */
    public boolean canPullElementsFromTarget() {
        return pullElementsFromTarget;
    }
}
