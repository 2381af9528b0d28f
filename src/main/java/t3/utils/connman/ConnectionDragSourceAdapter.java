/*
 * Drag source for the connection table that puts the dragged connection's UUID into the transfer
 * as text, the form ConnectionDropTarget parses back with UUID.fromString.
 */
package t3.utils.connman;

import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.swt.dnd.DragSourceAdapter;
import org.eclipse.swt.dnd.DragSourceEvent;
import org.eclipse.swt.dnd.TextTransfer;

class ConnectionDragSourceAdapter extends DragSourceAdapter {
	final TableViewer viewer;
	final ConnectionManagerWindow panel;

	ConnectionDragSourceAdapter(ConnectionManagerWindow panel,
			TableViewer viewer) {
		this.panel = panel;
		this.viewer = viewer;
	}

	public void dragSetData(DragSourceEvent event) {
		IStructuredSelection selection = (IStructuredSelection) viewer
				.getSelection();

		// Only single-row drags carry data; with zero or several rows selected, doit=false cancels
		// the drag.
		if (selection.size() != 1) {
			event.doit = false;
			return;
		}

		ConnectionInfo info = (ConnectionInfo) selection.getFirstElement();

		// For transfer types other than text, event.data is left unset.
		if (TextTransfer.getInstance().isSupportedType(event.dataType)) {
			event.data = info.getId().toString();
		}
	}
}
