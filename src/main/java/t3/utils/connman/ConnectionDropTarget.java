/*
 * Drop handler that reorders connections when one table row is dragged onto another. drop records
 * the target row and the drop location, then delegates to ViewerDropAdapter, which calls
 * performDrop. performDrop parses the dropped text as a connection UUID, looks the connection up
 * and applies the license-limit checks. It then asks the connection manager to move the connection
 * next to the target. validateDrop also updates the recorded target while the user hovers.
 */
package t3.utils.connman;

import java.util.UUID;

import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerDropAdapter;
import org.eclipse.swt.dnd.DropTargetEvent;
import org.eclipse.swt.dnd.TransferData;
import org.pmw.tinylog.Logger;

class ConnectionDropTarget extends ViewerDropAdapter {
    /**
     * Row under the cursor, written by validateDrop and drop and read by performDrop. It is never
     * reset, so it keeps its last value between drags.
     */
    private ConnectionInfo dropTarget = null;
    /**
     * One of ViewerDropAdapter's LOCATION_ constants, or -1 before the first drop.
     */
    private int dropLocation = -1;

    final ConnectionManagerWindow panel;

    ConnectionDropTarget(ConnectionManagerWindow panel, Viewer viewer) {
        super(viewer);

        this.panel = panel;
    }

    public void drop(DropTargetEvent event) {
        Object target = this.determineTarget(event);

        if (target != null) {
            try {
                // A target that is not a ConnectionInfo throws here, leaving the earlier
                // dropTarget and dropLocation in place.
                dropTarget = (ConnectionInfo) target;
                dropLocation = this.determineLocation(event);
            } catch (ClassCastException e) {
            }
        }

        super.drop(event);
    }

    @Override
    public boolean performDrop(Object data) {
        if (dropTarget == null || data == null || !(data instanceof String)) {
            return false;
        }

		// LOCATION_NONE means the cursor was not over a row, so there is no row to place the
		// connection next to.
		if (dropLocation == LOCATION_NONE) {
			return false;
		}

        UUID droppedId = null;
        try {
            // The drag source sends the UUID as a string; text that does not parse is logged and
            // the drop is refused.
            droppedId = UUID.fromString(data.toString());
        } catch (IllegalArgumentException e) {
            Logger.error(e);
            return false;
        }

        ConnectionInfo dragged = panel.getConnectionManager().findConnectionInfo(droppedId);

        // The drop is refused when either connection exceeds the license limit and the limit
        // dialog does not lift it.
        if (panel.getLicenseChecker().exceedsLimit(dragged) && !panel.showConnectionLimitDialog("drag-connection")) {
            return false;
        }

        if (panel.getLicenseChecker().exceedsLimit(dropTarget) && !panel.showConnectionLimitDialog("drop-connection")) {
            return false;
        }

        // LOCATION_AFTER and LOCATION_ON pass true as the last argument, and LOCATION_BEFORE
        // passes false.
        panel.getConnectionManager().moveConnection(dropTarget, droppedId, dropLocation == LOCATION_AFTER || dropLocation == LOCATION_ON);
        return true;
    }

    @Override
    public boolean validateDrop(Object target, int operation,
            TransferData transferType) {
        // Accepts any ConnectionInfo target and records it. The operation and transfer type are
        // not checked.
        if (target == null) return false;

        try {
            dropTarget = (ConnectionInfo) target;
            return true;
        } catch (ClassCastException e) {
            return false;
        }
    }
}
