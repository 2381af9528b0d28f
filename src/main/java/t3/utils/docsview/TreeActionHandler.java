package t3.utils.docsview;

import t3.utils.document.Field;

/**
 * Runs the action of a field a tree's user double-clicks or presses Enter on.
 */
public interface TreeActionHandler {
    /**
     * Called for both a double-click and Enter, so it must not rely on a mouse event.
     */
    void onDefaultAction(Field field);
}
