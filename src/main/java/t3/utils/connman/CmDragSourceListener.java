package t3.utils.connman;

import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.swt.dnd.DragSourceEvent;

/**
 * The drag side of reordering in a ConnectionManagerWindow's table: the dragged row travels as its
 * id (see ConnectionDragSourceAdapter).
 */
public abstract class CmDragSourceListener extends ConnectionDragSourceAdapter {

    public CmDragSourceListener(TableViewer viewer) {
        // The shell's data must already hold the ConnectionManagerWindow when this is built; any
        // other object throws ClassCastException.
        super((ConnectionManagerWindow) viewer.getControl().getShell().getData(), viewer);
    }

    public abstract void dragOver(DragSourceEvent event);
}
