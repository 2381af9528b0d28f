/*
 * Wraps the table's drop handling. It captures the selected row and the row under the pointer,
 * lets the base class perform the drop, and calls dropProcessed only when the drop was accepted.
 */
package t3.utils.connman;

import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.DropTargetEvent;

/**
 * The drop side of reordering in a ConnectionManagerWindow's table (see ConnectionDropTarget);
 * dropProcessed is told of each move made.
 */
public abstract class CmDropTargetListener extends ConnectionDropTarget {

    public CmDropTargetListener(TableViewer viewer) {
        // Expects the table's shell to carry its ConnectionManagerWindow as data; anything else
        // fails the cast.
        super((ConnectionManagerWindow) viewer.getControl().getShell().getData(), viewer);
    }

    @Override
    public void drop(DropTargetEvent event) {
        // Both rows are read before super.drop, so the hook gets them as they were when the drop
        // started.
        Object selected = ((IStructuredSelection) getViewer().getSelection()).getFirstElement();
        Object target = determineTarget(event);
        super.drop(event);
        if (event.detail != DND.DROP_NONE) {
            dropProcessed(event, (ConnectionInfo) selected, (ConnectionInfo) target);
        }
    }

    public abstract void dropProcessed(DropTargetEvent event, ConnectionInfo selectedNode, ConnectionInfo targetNode);
}
