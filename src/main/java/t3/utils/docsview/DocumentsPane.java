package t3.utils.docsview;

import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;

import t3.utils.docsview.controller.impl.DocumentsViewFactory;
import t3.utils.document.Document;
import t3.utils.document.DocumentList;
import t3.utils.document.DocumentModel;
import t3.utils.document.Field;
import t3.utils.holder.PageView;
import t3.utils.mongo.DocumentHelper;
import t3.utils.swt.LayoutBuilder;
import t3.utils.swt.LayoutDataBuilder;

/**
 * A pane showing documents as a tree, and telling what is selected in it.
 */
public class DocumentsPane extends Composite implements DocView {
    protected final PageView client;
    protected final DocumentHelper helper;
    protected final DocumentsViewFactory viewFactory;
    private final DocumentModel documentModel = new DocumentModel();
    private DocumentTreeView treeView;

    /**
     * init must be called before the other methods; treeView stays null until then.
     */
    public DocumentsPane(Composite parent, PageView client, DocumentHelper helper, DocumentsViewFactory viewFactory) {
        super(parent, SWT.NONE);
        this.client = client;
        this.helper = helper;
        this.viewFactory = viewFactory;
    }

    /**
     * Builds the tree; in compact mode without margins around it.
     */
    public void init(boolean compactMode) {
        setLayout((compactMode ? LayoutBuilder.fillDefaults() : LayoutBuilder.grid()).create());
        treeView = viewFactory.createTreeView(this, client);
        treeView.getTree().setLayoutData(LayoutDataBuilder.fillDefaults().grab(true, true).create());
    }

    public DocumentTreeView getTreeView() {
        return treeView;
    }

    /**
     * A new state for the selection: the edit actions are on when something is selected and the
     * view can be changed; the copy and pull actions are off.
     */
    public ActionState getActionState() {
        // A new state on each call, enabled only when the view can be changed and something is
        // selected.
        return new ActionState(!client.isReadOnly() && !getSelectedFields().isEmpty());
    }

    public Field getSelectedField() {
        List<Field> selected = getSelectedFields();
        // The first selected field, or null when nothing is selected.
        return selected.isEmpty() ? null : selected.get(0);
    }

    public List<Field> getSelectedFields() {
        return treeView.getSelectedFields();
    }

    /**
     * The document of the selected field.
     */
    public Field getSelectedDocumentField() {
        return getSelectedDocument();
    }

    public Document getSelectedDocument() {
        Field selected = getSelectedField();
        // null when nothing is selected.
        return selected == null ? null : selected.getDocument();
    }

    public DocumentModel getDocumentModel() {
        return documentModel;
    }

    public ViewSelection getViewSelection() {
        return new ViewSelection(getSelectedField(), getSelectedDocumentField(), null);
    }

    public void setDocuments(DocumentList documents) {
        documentModel.setDocuments(documents);
        // The model and the viewer hold the same list, so replaceDocument's change shows after a
        // refresh.
        treeView.getTreeViewer().setInput(documents);
    }

    public void refreshField(Field field) {
        treeView.getTreeViewer().refresh(field);
    }

    public void onTreeChanged(Field field, TreeChange change) {
        treeView.getTreeViewer().refresh(field);
    }

    public void replaceDocument(Document document, Document newDocument) {
        DocumentList documents = documentModel.getDocuments();
        // A document no longer in the list is ignored.
        int index = documents.indexOf(document);
        if (index >= 0) {
            documents.set(index, newDocument);
            // The whole tree is refreshed, as the viewer still holds the old element.
            treeView.getTreeViewer().refresh();
        }
    }

    /**
     * Shows the document again, or all documents for null.
     */
    public void refreshDocument(Document document) {
        if (document == null) {
            treeView.getTreeViewer().refresh();
        } else {
            treeView.getTreeViewer().refresh(document);
        }
    }
}
