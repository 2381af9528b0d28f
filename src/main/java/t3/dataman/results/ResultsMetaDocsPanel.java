/*
 * Panel showing documents together with metadata in the results view, which hands the metadata to
 * its base. Activation updates the window's actions and marks the results tab active, and document
 * changes refresh the window whatever their scope.
 */
package t3.dataman.results;

import org.eclipse.swt.widgets.Composite;

import t3.utils.Metadata;
import t3.utils.collection.QueryCollection;
import t3.utils.docsview.MetaDocumentsPanel;
import t3.utils.documents.DocumentScope;
import t3.utils.gui.ViewArea;
import t3.utils.tips.QuickTipArea;

class ResultsMetaDocsPanel extends MetaDocumentsPanel{

	final ResultsView view;
	
	ResultsMetaDocsPanel(ResultsView view, Composite parent,
			QueryCollection qcColl, QuickTipArea quickTipArea, Metadata metadata) {
		super(parent, qcColl, quickTipArea, metadata);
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
