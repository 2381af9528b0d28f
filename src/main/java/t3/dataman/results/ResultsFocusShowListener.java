/*
 * Marks the results tab active when a watched control gains focus, then updates the window's
 * actions for the view's shell.
 */
package t3.dataman.results;

import org.eclipse.swt.events.FocusAdapter;
import org.eclipse.swt.events.FocusEvent;

import t3.utils.gui.ViewArea;

class ResultsFocusShowListener extends FocusAdapter{

	final ResultsView view;
	
	ResultsFocusShowListener(ResultsView view){
		this.view = view;
	}
	
	@Override
	public void focusGained(FocusEvent e){
		view.activeArea = ViewArea.RESULTS_TAB;
		view.appWindow.updateActions(view.getShell());
	}
}
