package t3.utils.docsview.cursor;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.widgets.Composite;

import com.mongodb.Cursor;
import com.mongodb.DBObject;
import com.mongodb.ServerAddress;

import t3.utils.collection.QueryCollection;
import t3.utils.docsview.DocumentsPanel;
import t3.utils.tips.QuickTipArea;

/**
 * A documents panel reading from an open cursor, which can't be run again: the documents read so
 * far are kept for the pages already shown, and Next reads on.
 */
public class CursorDocumentsPanel extends DocumentsPanel {
    private final Cursor cursor;
    private final List<DBObject> readDocuments = new ArrayList<>();

    public CursorDocumentsPanel(Composite parent, Cursor cursor, QueryCollection queryCollection, QuickTipArea quickTipArea) {
        super(parent, queryCollection, quickTipArea);
        this.cursor = cursor;
        // The panel owns the cursor and closes it when disposed, which is why the remaining
        // cursor's close does nothing.
        addDisposeListener(e -> cursor.close());
    }

    @Override
    protected List<DBObject> readPage(int start) {
        // Reads only up to the end of the requested page and keeps every document, so earlier
        // pages come from memory. E.g. start 50 with page size 25 reads on until 75 are kept or
        // the cursor ends.
        while (readDocuments.size() < start + pageSize && cursor.hasNext()) {
            readDocuments.add(cursor.next());
        }
        int read = readDocuments.size();
        // Both bounds are clipped to what was read, so a page past the end is empty instead of
        // throwing; the copy keeps callers off the live list.
        return new ArrayList<>(readDocuments.subList(Math.min(start, read), Math.min(start + pageSize, read)));
    }

    @Override
    public List<DBObject> getReadDocuments() {
        return new ArrayList<>(readDocuments);
    }

    /**
     * Reads on from the panel's cursor and keeps what it reads for the pages too; closing it
     * leaves the cursor to the panel.
     */
    @Override
    public Cursor getRemainingCursor() {
        return new Cursor() {
            @Override
            public boolean hasNext() {
                return cursor.hasNext();
            }

            @Override
            public DBObject next() {
                DBObject object = cursor.next();
                // Kept here too, so documents read through this cursor appear on later pages.
                readDocuments.add(object);
                return object;
            }

            @Override
            public long getCursorId() {
                return cursor.getCursorId();
            }

            @Override
            public ServerAddress getServerAddress() {
                return cursor.getServerAddress();
            }

            @Override
            public void close() {
            }
        };
    }

    /**
     * Known once the cursor is used up.
     */
    @Override
    protected long getTotal() {
        // -1 while the cursor may still yield documents.
        return cursor.hasNext() ? -1 : readDocuments.size();
    }

    @Override
    protected boolean hasMore(int end) {
        // True if documents already read lie past end, or the cursor has more.
        return end < readDocuments.size() || cursor.hasNext();
    }
}
