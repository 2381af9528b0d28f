/*
 * Reacts to tab selection in the results folder. It marks the results tab active and enables
 * document actions only when the selected tab holds a documents view.
 */
package t3.dataman.results;

import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

import t3.utils.docsview.DocumentsView;
import t3.utils.gui.ViewArea;

class ResultsTabListener extends SelectionAdapter{
	
	final ResultsView view;
	final CTabFolder tabFolder;
	
	ResultsTabListener(ResultsView view, CTabFolder tabFolder){
		this.view = view;
		this.tabFolder = tabFolder;
	}
	
	@Override
	public void widgetSelected(SelectionEvent e) {
		view.activeArea = ViewArea.RESULTS_TAB;
		CTabItem item = tabFolder.getSelection();
		// With no selection or a disposed tab there is nothing to act on, so document actions are
		// turned off.
		if (item == null || item.isDisposed()){
			view.appWindow.setDocumentActionsEnabled(false, view.getShell());
			return;
		}
		// A null control fails instanceof, so it is handled like a tab without documents.
		if(item.getControl() instanceof DocumentsView){
			view.appWindow.setDocumentActionsEnabled(true, view.getShell());
			view.appWindow.updateActions(view.getShell());
		}else{
			view.appWindow.setDocumentActionsEnabled(false, view.getShell());
		}
	}
}
