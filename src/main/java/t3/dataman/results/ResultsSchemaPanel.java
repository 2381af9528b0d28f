package t3.dataman.results;

import org.eclipse.swt.widgets.Composite;

import t3.utils.collection.QueryCollection;
import t3.utils.connman.Connection;
import t3.utils.docsview.DocumentsPanel;
import t3.utils.document.CustomDocument;
import t3.utils.document.DocumentList;
import t3.utils.gui.ViewArea;
import t3.utils.mongo.scan.MongoSchemaScanner;
import t3.utils.query.BaseQuery;
import t3.utils.schema.LiveSchemaScanListener;
import t3.utils.schema.SchemaScanListener;
import t3.utils.schema.SchemaScanner;
import t3.utils.tips.QuickTipArea;

/**
 * Results tab panel showing the schema of the collection its query names, while a scan builds it.
 * A live scan stops once the sample size is reached; closing the tab cancels the scan.
 */
class ResultsSchemaPanel extends DocumentsPanel implements SchemaScanListener, LiveSchemaScanListener{

	final ResultsView view;
	final int sampleSize;
	final SchemaScanner scanner = new MongoSchemaScanner();
	final Object lock = new Object();
	/**
	 * Scan threads replace the schema whole, so volatile lets the UI thread see the newest one
	 * without the lock.
	 */
	volatile CustomDocument schema = new CustomDocument();
	volatile String state = "Scanning";
	/**
	 * Set by scan threads and cleared on the UI thread, so a burst of updates makes one pending
	 * refresh.
	 */
	volatile boolean refreshPending;

	ResultsSchemaPanel(ResultsView view, Composite parent,
			QueryCollection qcColl, QuickTipArea quickTipArea, int sampleSize) {
		super(parent, qcColl, quickTipArea);
		this.view = view;
		this.sampleSize = sampleSize;
		schema.setName(qcColl.getName());
		addDisposeListener(e -> scanner.cancel());
	}

	void scan(Connection connection, boolean addSamples, boolean live){
		BaseQuery query = queryCollection.getQuery();
		if(live){
			// A live scan calls back into this panel and stops once isStopRequested reports the
			// sample size reached.
			scanner.liveScan(connection, query.getDatabaseName(), query.getCollectionName(), addSamples, this, null, 0);
		} else {
			scanner.scan(connection, query.getDatabaseName(), query.getCollectionName(), sampleSize, addSamples, this);
		}
	}

	@Override
	public void activate(){
		super.activate();
		view.appWindow.updateActions(getShell());
		view.activeArea = ViewArea.RESULTS_TAB;
	}

	/**
	 * The live scan changes its schema under the lock, so the tree is built from it under the lock.
	 */
	@Override
	public void showPage(int start){
		synchronized(lock){
			DocumentList documents = new DocumentList();
			documents.add(schema);
			showDocuments(documents, state + ": schema of " + documentCount() + " documents");
		}
	}

	/**
	 * Reads the "documents" count the scan writes into the schema, or 0 before the scan has
	 * written one.
	 */
	int documentCount(){
		return schema.getFields().stream().filter(f -> f.getName().equals("documents"))
				.mapToInt(f -> ((Number) f.getValue()).intValue()).findFirst().orElse(0);
	}

	/**
	 * Scan threads call this; many calls before the UI thread gets to it make one refresh.
	 */
	void refresh(){
		if(refreshPending || isDisposed()){
			return;
		}
		refreshPending = true;
		getDisplay().asyncExec(() -> {
			// Cleared before the page is built, so an update arriving during showPage schedules
			// another refresh and isn't lost.
			refreshPending = false;
			if(!isDisposed()){
				showPage(0);
			}
		});
	}

	@Override
	public void schemaScanDone(CustomDocument schema, boolean cancelled){
		// A one-shot scan hands over its finished schema only here, at the end.
		this.schema = schema;
		scanFinished(cancelled);
	}

	@Override
	public Object getLock(){
		return lock;
	}

	@Override
	public void updateSchema(CustomDocument schema){
		// the live scan's buffer has no name of its own
		schema.setName(queryCollection.getName());
		this.schema = schema;
		refresh();
	}

	@Override
	public boolean isStopRequested(){
		// A sample size of 0 never stops the scan, so it reads the whole collection.
		return sampleSize > 0 && documentCount() >= sampleSize;
	}

	@Override
	public void setScanning(boolean scanning){
		// the state shows from the first update to scanFinished
	}

	/**
	 * A live scan from this panel always reads the collection.
	 */
	@Override
	public boolean isLiveMode(){
		return true;
	}

	@Override
	public void scanFinished(boolean cancelled){
		state = cancelled ? "Cancelled" : "Done";
		refresh();
	}
}
