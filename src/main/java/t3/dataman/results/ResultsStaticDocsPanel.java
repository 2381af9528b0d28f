package t3.dataman.results;

import java.util.List;
import java.util.stream.Collectors;

import org.eclipse.swt.widgets.Composite;

import com.mongodb.Cursor;
import com.mongodb.DBObject;

import t3.utils.collection.QueryCollection;
import t3.utils.data.DocumentConverter;
import t3.utils.docsview.DocumentsPanel;
import t3.utils.document.DocumentList;
import t3.utils.gui.ViewArea;
import t3.utils.tips.QuickTipArea;

/**
 * Results tab panel showing documents a shell command printed: all of them, expanded, with a line
 * telling what they are. The tip tells the command.
 */
class ResultsStaticDocsPanel extends DocumentsPanel{

	final ResultsView view;
	final DocumentList documents;
	final String text;
	final String command;

	ResultsStaticDocsPanel(ResultsView view, Composite parent, QueryCollection qcColl, QuickTipArea quickTipArea,
			DocumentList documents, String text, String command) {
		super(parent, qcColl, quickTipArea);
		this.view = view;
		this.documents = documents;
		this.text = text;
		this.command = command;
	}

	@Override
	public void showPage(int start){
		// The start offset is ignored: every document is on the one page.
		showDocuments(documents, text);
	}

	/**
	 * The documents the tab shows; they are all read, so there is no cursor to read on.
	 */
	@Override
	public List<DBObject> getReadDocuments(){
		return documents.stream().map(DocumentConverter::toDBObject).collect(Collectors.toList());
	}

	@Override
	public Cursor getRemainingCursor(){
		// No cursor, so nothing is read beyond what getReadDocuments returns.
		return null;
	}

	@Override
	public void activate(){
		super.activate();
		view.appWindow.updateActions(getShell());
		view.activeArea = ViewArea.RESULTS_TAB;
	}

	@Override
	protected String getQuickTip(){
		// The tip line shows the command that printed these documents.
		return command;
	}
}
