package t3.utils.docsview;

import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.FormatStyle;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.function.Function;

import org.bson.BsonBinarySubType;
import org.bson.UuidRepresentation;
import org.bson.internal.UuidHelper;
import org.bson.types.Binary;
import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.TreeViewerColumn;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.FocusAdapter;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Tree;

import com.mongodb.BasicDBObject;
import com.mongodb.Cursor;
import com.mongodb.DBObject;

import t3.utils.collection.QueryCollection;
import t3.utils.data.DocumentConverter;
import t3.utils.document.ArrayField;
import t3.utils.document.ContainerField;
import t3.utils.document.DocumentList;
import t3.utils.document.Field;
import t3.utils.documents.DocumentScope;
import t3.utils.query.BaseQuery;
import t3.utils.settings.DateFormatStyle;
import t3.utils.settings.UuidEncoding;
import t3.utils.settings.WindowStateRegistry;
import t3.utils.swt.LayoutBuilder;
import t3.utils.swt.LayoutDataBuilder;
import t3.utils.tips.QuickTipArea;
import t3.utils.view.DocumentIterableBase;

/**
 * Shows the documents of a query one page at a time, as a tree of field, value and type. The
 * page size, the first document's expanding, the dates' zone and format and the byte order of
 * legacy UUIDs come from the settings; Previous and Next move between pages.
 */
public class DocumentsPanel extends Composite implements DocumentsView {
    protected final QueryCollection queryCollection;
    protected final QuickTipArea quickTipArea;
    /**
     * Read once, when the panel is built.
     */
    protected final int pageSize = WindowStateRegistry.getInstance().getInitialPageSize();
    private final boolean expandFirst;
    private final DateTimeFormatter dateFormat;
    private final UuidRepresentation uuidOrder;
    private final Label pageLabel;
    private final Button previousButton;
    private final Button nextButton;
    private final TreeViewer treeViewer;
    private int pageStart;

    public DocumentsPanel(Composite parent, QueryCollection queryCollection, QuickTipArea quickTipArea) {
        super(parent, SWT.NONE);
        this.queryCollection = queryCollection;
        this.quickTipArea = quickTipArea;
        setLayout(LayoutBuilder.grid().numColumns(3).create());
        WindowStateRegistry settings = WindowStateRegistry.getInstance();
        expandFirst = settings.isAutoExpandFirstDocument();
        String zone = settings.getTimeZone();
        // Zone and format are fixed when the panel is built. "Local Time Zone" means the system's
        // zone; any other value goes to ZoneId.of, which throws for an unknown id.
        dateFormat = (settings.getDateFormat() == DateFormatStyle.ISO ? DateTimeFormatter.ISO_OFFSET_DATE_TIME
                : DateTimeFormatter.ofLocalizedDateTime(FormatStyle.MEDIUM))
                .withZone(zone.equals("Local Time Zone") ? ZoneId.systemDefault() : ZoneId.of(zone));
        // Python's legacy order is the order the bytes are stored in, which the raw encoding shows too.
        uuidOrder = settings.getUuidEncoding() == UuidEncoding.CSHARP_LEGACY ? UuidRepresentation.C_SHARP_LEGACY
                : settings.getUuidEncoding() == UuidEncoding.JAVA_LEGACY ? UuidRepresentation.JAVA_LEGACY : UuidRepresentation.PYTHON_LEGACY;

        pageLabel = new Label(this, SWT.NONE);
        pageLabel.setLayoutData(LayoutDataBuilder.fillDefaults().grab(true, false).align(SWT.FILL, SWT.CENTER).create());
        previousButton = new Button(this, SWT.PUSH);
        previousButton.setText("< Previous");
        previousButton.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                // Never goes before the first document: from 10, with pages of 25, it goes to 0.
                showPage(Math.max(0, pageStart - pageSize));
            }
        });
        nextButton = new Button(this, SWT.PUSH);
        nextButton.setText("Next >");
        nextButton.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                showPage(pageStart + pageSize);
            }
        });

        treeViewer = new TreeViewer(this, SWT.BORDER | SWT.FULL_SELECTION | SWT.MULTI);
        Tree tree = treeViewer.getTree();
        tree.setLayoutData(LayoutDataBuilder.fillDefaults().grab(true, true).span(3, 1).create());
        tree.setHeaderVisible(true);
        tree.setLinesVisible(true);
        addColumn("Field", 260, field -> field.getName());
        addColumn("Value", 360, this::valueText);
        addColumn("Type", 120, field -> field.getType().getDisplayName());
        treeViewer.setContentProvider(new ITreeContentProvider() {
            @Override
            public Object[] getElements(Object input) {
                return ((DocumentList) input).toArray();
            }

            @Override
            public Object[] getChildren(Object element) {
                return ((ContainerField) element).getFields().toArray();
            }

            @Override
            public Object getParent(Object element) {
                return null;
            }

            @Override
            public boolean hasChildren(Object element) {
                // Empty containers show no expander, so getChildren is only asked of non-empty
                // containers.
                return element instanceof ContainerField && !((ContainerField) element).getFields().isEmpty();
            }
        });
        tree.addFocusListener(new FocusAdapter() {
            @Override
            public void focusGained(FocusEvent e) {
                activate();
            }
        });
        // The query is closed along with the panel.
        addDisposeListener(e -> queryCollection.getQuery().close());
    }

    private void addColumn(String title, int width, Function<Field, String> text) {
        TreeViewerColumn column = new TreeViewerColumn(treeViewer, SWT.LEFT);
        column.getColumn().setText(title);
        column.getColumn().setWidth(width);
        column.setLabelProvider(new ColumnLabelProvider() {
            @Override
            public String getText(Object element) {
                return text.apply((Field) element);
            }
        });
    }

    private String valueText(Field field) {
        if (field instanceof ArrayField) {
            // Arrays are tested before other containers, so they read as elements and not fields.
            return "[ " + ((ArrayField) field).getFields().size() + " elements ]";
        }
        if (field instanceof ContainerField) {
            return "{ " + ((ContainerField) field).getFields().size() + " fields }";
        }
        Object value = field.getValue();
        if (value instanceof Date) {
            // Shown in the zone and format from the settings.
            return dateFormat.format(((Date) value).toInstant());
        }
        // A legacy UUID (binary subtype 3) comes as its stored bytes.
        if (value instanceof Binary && ((Binary) value).getType() == BsonBinarySubType.UUID_LEGACY.getValue() && ((Binary) value).length() == 16) {
            // Only 16-byte values reach the decoder, and the byte order from the settings decides
            // the text. Other binaries fall through to String.valueOf.
            return UuidHelper.decodeBinaryToUuid(((Binary) value).getData(), BsonBinarySubType.UUID_LEGACY.getValue(), uuidOrder).toString();
        }
        return String.valueOf(value);
    }

    /**
     * Shows the page that begins with the start-th document of the result (0 for the first).
     */
    public void showPage(int start) {
        // Read before pageStart changes, so a failed read leaves pageStart on the page still
        // shown.
        List<DBObject> page = readPage(start);
        pageStart = start;
        // With a projection, the projected keys come first, in its order.
        DocumentIterableBase keyOrder = queryCollection.getQuery().toDocumentView();
        DocumentList documents = new DocumentList();
        for (DBObject object : page) {
            // Labels are 1-based positions in the result: a page starting at 50 shows "(51)",
            // "(52)", and so on.
            documents.add(DocumentConverter.toDocument(inKeyOrder(object, keyOrder), "(" + (start + documents.size() + 1) + ")"));
        }
        treeViewer.setInput(documents);
        if (expandFirst && !documents.isEmpty()) {
            treeViewer.expandToLevel(documents.get(0), 1);
        }
        // end is exclusive, and the label is 1-based: start 0 with 25 documents reads "Documents 1
        // to 25".
        int end = start + page.size();
        long total = getTotal();
        // A negative total is unknown, so " of ..." is left out.
        pageLabel.setText(page.isEmpty() ? "No documents" : "Documents " + (start + 1) + " to " + end + (total < 0 ? "" : " of " + total));
        previousButton.setEnabled(start > 0);
        // Next stays off when the total is unknown.
        nextButton.setEnabled(hasMore(end));
        layout(true);
    }

    /**
     * Shows documents the program built rather than read, e.g. a schema, fully expanded, with a
     * line telling what they are; there are no pages to move between.
     */
    protected void showDocuments(DocumentList documents, String text) {
        treeViewer.setInput(documents);
        treeViewer.expandAll();
        pageLabel.setText(text);
        previousButton.setEnabled(false);
        nextButton.setEnabled(false);
        layout(true);
    }

    /**
     * With no key order, the object is kept as it is. Keys the order names but the object lacks
     * are skipped.
     */
    private static DBObject inKeyOrder(DBObject object, DocumentIterableBase keyOrder) {
        if (keyOrder == null) {
            return object;
        }
        BasicDBObject ordered = new BasicDBObject();
        for (Object key : keyOrder.getKeys(object)) {
            if (object.containsField((String) key)) {
                ordered.put((String) key, object.get((String) key));
            }
        }
        return ordered;
    }

    /**
     * At most a page of documents from the start-th on; the query's own skip and limit hold.
     */
    protected List<DBObject> readPage(int start) {
        BaseQuery query = queryCollection.getQuery();
        long size = query.getSize();
        // The offset adds to the query's own skip. The limit stops at the end: a size of 60, pages
        // of 25 and start 50 give 10. The limit is never over pageSize, so the int cast holds.
        query.setPage(query.getSkip() + start, (int) Math.min(pageSize, size - start));
        List<DBObject> page = new ArrayList<>();
        while (query.hasNext()) {
            page.add(query.next());
        }
        return page;
    }

    /**
     * The number of documents in the result, or -1 when it is not known.
     */
    protected long getTotal() {
        return queryCollection.getQuery().getSize();
    }

    protected boolean hasMore(int end) {
        // False when the total is unknown (-1), as end is never negative.
        return end < getTotal();
    }

    public QueryCollection getQueryCollection() {
        return queryCollection;
    }

    /**
     * The documents read and kept so far, for an export; getRemainingCursor gives the rest. A
     * query can be run again, so a query's panel keeps none.
     */
    public List<DBObject> getReadDocuments() {
        // A new empty list on each call.
        return new ArrayList<>();
    }

    /**
     * The documents after those of getReadDocuments, for an export: here the whole result of the
     * query, its own skip and limit holding.
     */
    public Cursor getRemainingCursor() {
        BaseQuery query = queryCollection.getQuery();
        // The page goes back to the query's own skip, and the query itself is handed out as the
        // cursor. Reading it moves the same query showPage uses, and the next showPage sets its
        // page again.
        query.setPage(query.getSkip(), 0);
        return query;
    }

    /**
     * The panel becomes the one the user works with: the tip area tells what it shows.
     */
    public void activate() {
        // Called when the tree gains focus.
        quickTipArea.setTip(getQuickTip());
    }

    protected String getQuickTip() {
        return queryCollection.getName();
    }

    /**
     * Called after documents of this panel were changed.
     */
    public void onDocumentsChanged(DocumentScope scope) {
    }
}
