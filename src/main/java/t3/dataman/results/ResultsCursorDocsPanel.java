/*
 * Shows documents read from a database cursor in a results tab. Activation updates the window's
 * actions and marks the results tab active. Any document change refreshes the window, and a change
 * wider than the selected documents closes this tab.
 */
package t3.dataman.results;

import com.mongodb.Cursor;

import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.widgets.Composite;

import t3.utils.collection.QueryCollection;
import t3.utils.docsview.cursor.CursorDocumentsPanel;
import t3.utils.documents.DocumentScope;
import t3.utils.gui.ViewArea;
import t3.utils.tips.QuickTipArea;

class ResultsCursorDocsPanel extends CursorDocumentsPanel{
	
	final ResultsView view;
	/**
	 * May be null, in which case a document change never closes anything.
	 */
	final CTabItem tabItem;

	ResultsCursorDocsPanel(ResultsView view, Composite parent, Cursor cursor,
			QueryCollection qcColl, QuickTipArea quickTipArea, CTabItem item) {
		super(parent, cursor, qcColl,  quickTipArea);
		this.view = view;
		this.tabItem = item;
	}

	@Override
	public void activate(){
		super.activate();
		view.appWindow.updateActions(getShell());
		view.activeArea = ViewArea.RESULTS_TAB;
	}
	
	@Override
	public void onDocumentsChanged(DocumentScope scope){
		view.appWindow.refreshView();	
		// the cursor results are stale unless only the selected documents were affected
		if(scope != DocumentScope.SELECTED_DOCUMENTS){
			// Skips a missing tab or one already disposed.
			if(this.tabItem != null && !this.tabItem.isDisposed()){
				this.tabItem.dispose();
			}
		}
	}
}
