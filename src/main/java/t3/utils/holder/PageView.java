package t3.utils.holder;

import org.eclipse.swt.graphics.Drawable;

import t3.utils.base.ViewBase;
import t3.utils.compare.Location;
import t3.utils.docsview.DocView;
import t3.utils.docsview.DocsViewClient;
import t3.utils.docsview.DocsViewPart;
import t3.utils.docsview.DocumentsPane;
import t3.utils.document.Document;
import t3.utils.document.DocumentModel;

/**
 * Combines view, drawable and docs-view roles; a single implementation must satisfy all of them.
 */
public interface PageView extends ViewBase, Drawable, DocsViewPart, DocsViewClient
{
	/**
	 * Reports whether the view is currently busy.
	 */
	public boolean isBusy();
	public void pullDocumentFrom(Location from);
	public void copyDocumentTo(Location destination);
	public void pullFieldFrom(Location from);
	public void copyFieldTo(Location destination);
	public void pullElementsFrom(Location from);
	public void copyElementsTo(Location destination);
	public void refreshDocuments();
	public void showDocument(Document document);
	public void showDocumentById(Object id, Location side);
	/**
	 * Gives the row of the document with the id on that side the counterpart id on the other side,
	 * and the row then counts as identical.
	 */
	public void replaceCounterpartId(Object id, Location side, Object counterpartId);
	public void removeRow(Object id, Location side);
	public void setCurrentPane(DocumentsPane pane);
	/**
	 * Returns the primary and secondary document views exposed by this page view.
	 */
	public DocView getPrimaryView();
	public DocView getSecondaryView();
	public void onDocumentDeleted(Document document);
}
