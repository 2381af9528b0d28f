package t3.utils.holder;

import org.eclipse.swt.graphics.Drawable;

import t3.utils.base.ViewBase;
import t3.utils.docsview.DocView;
import t3.utils.docsview.DocsViewClient;
import t3.utils.docsview.DocsViewPart;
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
	public void addListener(Node event);
	public void removeListener(Node event);
	public void addHandler(Node event);
	public void removeHandler(Node event);
	public void attachPage(Node page);
	public void detachPage(Node page);
	public void refresh2();
	public void showDocument(Document document);
	public void insertItem(Object item, Node parent);
	/**
	 * Takes the item, its parent node and a third object, named o as declared.
	 */
	public void replaceItem(Object item, Node parent, Object o);
	public void removeItem(Object item, Node parent);
	public void setModel(DocumentModel model);
	/**
	 * Returns the primary and secondary document views exposed by this page view.
	 */
	public DocView getPrimaryView();
	public DocView getSecondaryView();
	public void openDocument(Document doc);
}
