/*
 * Plain documents panel of the results view. Activation updates the window's actions for its shell
 * and marks the results tab active.
 */
package t3.dataman.results;

import org.eclipse.swt.widgets.Composite;

import t3.utils.collection.QueryCollection;
import t3.utils.docsview.DocumentsPanel;
import t3.utils.documents.DocumentScope;
import t3.utils.gui.ViewArea;
import t3.utils.tips.QuickTipArea;

class ResultsDocsPanel extends DocumentsPanel{

	final ResultsView view;
	
	ResultsDocsPanel(ResultsView view, Composite parent,
			QueryCollection qcColl, QuickTipArea quickTipArea) {
		super(parent, qcColl, quickTipArea);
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
		// The scope is ignored, so unlike the cursor panel this one never closes its tab.
		view.appWindow.refreshView();
	}
}
