/*
 * Panel for flagged documents in the results view, which passes the context-tips flag on to its
 * base. Activation updates the window's actions and marks the results tab active, and document
 * changes of any scope only refresh the window.
 */
package t3.dataman.results;

import org.eclipse.swt.widgets.Composite;

import t3.utils.collection.QueryCollection;
import t3.utils.docsview.FlaggedDocumentsPanel;
import t3.utils.documents.DocumentScope;
import t3.utils.gui.ViewArea;
import t3.utils.tips.QuickTipArea;

class ResultsFlaggedDocsPanel extends FlaggedDocumentsPanel{

	final ResultsView view;
	
	ResultsFlaggedDocsPanel(ResultsView view, Composite parent,
			QueryCollection qcColl, QuickTipArea quickTipArea, boolean contextTips) {
		super(parent, qcColl, quickTipArea, contextTips);
		this.view = view;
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
	}
}
