/*
 * Marks the results tab as the view's active area when a watched control gains focus. The window's
 * actions are not updated here.
 */
package t3.dataman.results;

import org.eclipse.swt.events.FocusAdapter;
import org.eclipse.swt.events.FocusEvent;

import t3.utils.gui.ViewArea;

class ResultsFocusListener extends FocusAdapter{

	final ResultsView view;
	
	ResultsFocusListener(ResultsView view){
		this.view = view;
	}
	
	@Override
	public void focusGained(FocusEvent e){
		view.activeArea = ViewArea.RESULTS_TAB;
	}
}
