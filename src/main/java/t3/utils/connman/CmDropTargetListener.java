package t3.utils.connman;

import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.swt.dnd.DropTargetEvent;

/**
 * The drop side of reordering in a ConnectionManagerWindow's table (see ConnectionDropTarget);
 * dropProcessed is told of each move made.
 */
public abstract class CmDropTargetListener extends ConnectionDropTarget {

    public CmDropTargetListener(TableViewer viewer) {
        super((ConnectionManagerWindow) viewer.getControl().getShell().getData(), viewer);
    }

    @Override
    public boolean performDrop(Object data) {
        Object target = getCurrentTarget();
        Object selected = ((IStructuredSelection) getViewer().getSelection()).getFirstElement();
        boolean moved = super.performDrop(data);
        if (moved) {
            dropProcessed(getCurrentEvent(), (ConnectionInfo) selected, (ConnectionInfo) target);
        }
        return moved;
    }

    public abstract void dropProcessed(DropTargetEvent event, ConnectionInfo selectedNode, ConnectionInfo targetNode);
}
