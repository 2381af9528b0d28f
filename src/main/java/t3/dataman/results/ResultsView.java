package t3.dataman.results;

import java.util.function.Function;

import com.mongodb.Cursor;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;

import t3.dataman.actions.AppWindow;
import t3.dataman.filterbar.FilterPanel;
import t3.dataman.actions.ExportWizard;
import t3.utils.Metadata;
import t3.utils.collection.QueryCollection;
import t3.utils.connman.Connection;
import t3.utils.docsview.DocumentsPanel;
import t3.utils.gui.ViewArea;
import t3.utils.document.DocumentList;
import t3.utils.query.FindQuery;
import t3.utils.swt.LayoutBuilder;
import t3.utils.swt.LayoutDataBuilder;
import t3.utils.tips.QuickTipArea;

/**
 * The results of the main window: a tab per result, each showing its documents a page at a time,
 * with a tip line below.
 */
public class ResultsView extends Composite {

	final AppWindow appWindow;
	/**
	 * Each panel sets this to RESULTS_TAB when it is activated.
	 */
	ViewArea activeArea;
	final CTabFolder tabFolder;
	final QuickTipArea quickTipArea;

	public ResultsView(Composite parent, AppWindow appWindow) {
		super(parent, SWT.NONE);
		this.appWindow = appWindow;
		setLayout(LayoutBuilder.compactGrid().create());
		tabFolder = new CTabFolder(this, SWT.BORDER);
		tabFolder.setLayoutData(LayoutDataBuilder.fillDefaults().grab(true, true).create());
		tabFolder.addSelectionListener(new ResultsTabListener(this, tabFolder));
		tabFolder.addFocusListener(new ResultsFocusShowListener(this));
		quickTipArea = new QuickTipArea(this);
		quickTipArea.setLayoutData(LayoutDataBuilder.fillDefaults().grab(true, false).create());
		quickTipArea.addFocusListener(new ResultsFocusListener(this));
	}

	/**
	 * Opens a tab with the first page of the query's documents.
	 */
	public void openQuery(QueryCollection qcColl) {
		CTabItem item = new CTabItem(tabFolder, SWT.CLOSE);
		showTab(item, new ResultsDocsPanel(this, tabFolder, qcColl, quickTipArea), qcColl);
	}

	/**
	 * Opens a tab reading the documents of an open cursor; qcColl tells where they come from.
	 */
	public void openCursor(Cursor cursor, QueryCollection qcColl) {
		CTabItem item = new CTabItem(tabFolder, SWT.CLOSE);
		showTab(item, new ResultsCursorDocsPanel(this, tabFolder, cursor, qcColl, quickTipArea, item), qcColl);
	}

	public void openFlagged(QueryCollection qcColl, boolean contextTips) {
		CTabItem item = new CTabItem(tabFolder, SWT.CLOSE);
		showTab(item, new ResultsFlaggedDocsPanel(this, tabFolder, qcColl, quickTipArea, contextTips), qcColl);
	}

	public void openWithMetadata(QueryCollection qcColl, Metadata metadata) {
		CTabItem item = new CTabItem(tabFolder, SWT.CLOSE);
		showTab(item, new ResultsMetaDocsPanel(this, tabFolder, qcColl, quickTipArea, metadata), qcColl);
	}

	/**
	 * Opens a tab with the schema of a collection, scanned on the connection from the newest
	 * documents on, at most sampleSize of them (0 for all): a live scan shows the schema as the
	 * documents arrive, a one-shot scan when it ends. Closing the tab cancels the scan.
	 */
	public void openSchema(Connection connection, String database, String collection, int sampleSize, boolean addSamples, boolean live) {
		CTabItem item = new CTabItem(tabFolder, SWT.CLOSE);
		// The FindQuery only names the collection to scan; qcColl gives the tab and the panel
		// their name.
		QueryCollection qcColl = new QueryCollection(new FindQuery(database, collection));
		ResultsSchemaPanel panel = new ResultsSchemaPanel(this, tabFolder, qcColl, quickTipArea, sampleSize);
		showTab(item, panel, qcColl);
		// Set after showTab, which gives the tab the plain collection name.
		item.setText("Schema " + qcColl.getName());
		// The scan starts once the tab shows, so the first page reads "Scanning" with 0 documents.
		panel.scan(connection, addSamples, live);
	}

	/**
	 * Opens a tab with an SQL editor whose statements run on the window's connection.
	 */
	public void openSqlQuery() {
		openTab("SQL Query", parent -> new SqlQueryPanel(this, parent));
	}

	/**
	 * Opens a tab holding the control that content makes in the tab folder.
	 */
	public <T extends Control> T openTab(String title, Function<Composite, T> content) {
		CTabItem item = new CTabItem(tabFolder, SWT.CLOSE);
		// The control is made with the tab folder as its parent, as CTabItem.setControl requires.
		T control = content.apply(tabFolder);
		item.setText(title);
		item.setControl(control);
		// Disposing the item leaves its control, so the control is disposed here with it.
		item.addDisposeListener(e -> control.dispose());
		tabFolder.setSelection(item);
		// As in showTab, setSelection sends no event, so the listeners are told here.
		tabFolder.notifyListeners(SWT.Selection, new Event());
		return control;
	}

	/**
	 * Opens a tab of documents that are already read, e.g. a command's result, with a line of text
	 * above them.
	 */
	void openStaticDocuments(String title, String databaseName, DocumentList documents, String text, String command) {
		CTabItem item = new CTabItem(tabFolder, SWT.CLOSE);
		// The documents come from a command and not a collection, so only the database is named.
		QueryCollection qcColl = new QueryCollection(new FindQuery(databaseName, null));
		showTab(item, new ResultsStaticDocsPanel(this, tabFolder, qcColl, quickTipArea, documents, text, command), qcColl);
		// Replaces the name showTab gave the tab.
		item.setText(title);
	}

	/**
	 * Opens the IntelliShell tab: a shell editor on the window's connection. Closing the tab ends
	 * its shell.
	 */
	public void openShell() {
		openTab("IntelliShell", parent -> new ShellEditorPanel(this, parent));
	}

	/**
	 * Opens a tab with the current operations of the server of the window's connection, refreshed on
	 * a timer: each read is made through the window's current connection.
	 */
	public void openCurrentOperations() {
		// A supplier and not a connection, so each refresh uses the window's connection at that
		// time.
		openTab("Current Operations", parent -> new FilterPanel(parent, appWindow::getConnection));
	}

	/**
	 * Opens the export wizard on the documents of the selected tab.
	 */
	public void exportDocuments() {
		CTabItem item = tabFolder.getSelection();
		// Only document tabs can be exported; on shell, SQL or text tabs this does nothing.
		if (item != null && item.getControl() instanceof DocumentsPanel) {
			new ExportWizard((DocumentsPanel) item.getControl()).openDialog(getShell());
		}
	}

	void showTab(CTabItem item, DocumentsPanel panel, QueryCollection qcColl) {
		item.setText(qcColl.getName());
		item.setControl(panel);
		// Disposing an item leaves its control; the panel goes with it, and closes its cursor.
		item.addDisposeListener(e -> panel.dispose());
		// The first page is filled before the tab is selected.
		panel.showPage(0);
		tabFolder.setSelection(item);
		// setSelection sends no event, so the tab listener is told here.
		tabFolder.notifyListeners(SWT.Selection, new Event());
		// Activated last, after the selection listeners have run.
		panel.activate();
	}
}
