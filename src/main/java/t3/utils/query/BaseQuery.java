/*
 * Base for queries that are also driver cursors. Subclasses describe their match, project, sort,
 * skip and limit and build the real cursor, while this class opens that cursor lazily on the first
 * hasNext or next and drops it on close. A query accepts one connection, which must be assigned
 * before the first cursor access. setPage records a page window and closes the current cursor, so
 * the next access reopens with that window.
 */
package t3.utils.query;

import com.mongodb.BasicDBObject;
import com.mongodb.Cursor;
import com.mongodb.DBObject;
import com.mongodb.ServerAddress;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import t3.utils.NumericChecker;
import t3.utils.connman.Connection;
import t3.utils.view.DocumentIterableBase;

public abstract class BaseQuery extends QueryChain implements Cursor {
	
	public BaseQuery(String databaseName, String collectionName) {
		super(databaseName, collectionName);
	}
	
	public BaseQuery(Connection connection, String databaseName, String collectionName) {
		this(databaseName, collectionName);
		assignConnection(connection);
	}

	public BaseQuery(String databaseName, String collectionName, MethodCallChain methodCallChain) {
		super(databaseName, collectionName, methodCallChain);
	}

	public abstract BasicDBObject getMatchStage();
	public abstract BasicDBObject getProjectStage();
	public boolean hasProjection() {
		BasicDBObject stage = getProjectStage();
		return stage != null && !stage.isEmpty();
	}
	public abstract BasicDBObject getSortStage();
	public boolean hasSort() {
		BasicDBObject stage = getSortStage();
		return stage != null && !stage.isEmpty();
	}
	public abstract int getSkip();
	public abstract int getLimit();
	
	public abstract void reset();
	public abstract long getCount();
	public long getSize() {
		// Count 100, skip 30 and limit 50 give 50; limit 0 gives 70. A skip past the count gives 0.
		long size = Math.max(0, getCount() - getSkip());
		int limit = getLimit(); 
		if (limit > 0) {
			size = Math.min(size, limit);
		}
		return size;
	}

	public abstract DBObject explain();

	private Connection connection = null;

	public BaseQuery assignConnection(Connection connection) {
		// Assigning the same connection again is allowed; a different one throws.
		if (this.connection != null) {
			if (this.connection != connection) {
				throw new RuntimeException("a different connection has already been assigned for this query");
			}
		} else {
			this.connection = connection;
		}
		return this;
	}

	// cursor.hasNext() or next() etc
	// cursor.close
	Cursor cursor = null;
	
	/**
	 * Synchronized so that concurrent first accesses create only one cursor, and every delegate
	 * below goes through here.
	 */
	protected synchronized Cursor openCursor() {
		if (cursor == null) {
			if (connection == null) {
				throw new RuntimeException("connection has not been set for this query");
			}
			cursor = createCursor(connection);
		}
		return cursor;
	}
	protected abstract Cursor createCursor(Connection connection);
	protected abstract void closeCursor(Cursor cursor);
	
	protected int pageOffset = 0;
	protected int pageLimit = 0;
	
	public void setPage(int offset, int pageSize) {
		pageOffset = offset;
		pageLimit = pageSize;
		resetCursor();
	}
	
	public synchronized boolean isCursorOpen() {
		return cursor != null;
	}

	@Override	public boolean hasNext() { return openCursor().hasNext(); }
	@Override	public DBObject next() { return openCursor().next(); }
	@Override	public long getCursorId() { return openCursor().getCursorId(); }
	@Override	public ServerAddress getServerAddress() { return openCursor().getServerAddress(); }
	/**
	 * Any failure while closing is swallowed and the field is cleared regardless, so the next
	 * access opens a fresh cursor.
	 */
	@Override	public synchronized void close() { try { if (cursor != null) closeCursor(cursor); } catch (Throwable t) { } finally { cursor = null; } }

	public void resetCursor() { close(); }

	public DocumentIterableBase toDocumentView() {
		boolean excludesIdField = false;
		List includes = new LinkedList();
		BasicDBObject projectStage = getProjectStage();
		if (projectStage == null) { return null; }
		// fields projected with 0 are left out; _id comes first, once, unless projected with 0
		for (Map.Entry<String, Object> entry: projectStage.entrySet()) {
			String key = entry.getKey();
			Object value = entry.getValue();
			// Only a numeric value equal to zero excludes a field, and a non-numeric value, even
			// false, counts as inclusion. For {a:1, _id:0, b:1} the list is a, b; for {a:1} it is
			// _id, a.
			if (value instanceof Number && (new NumericChecker((Number)value)).isEqualTo(0)) {
				if (key.equals("_id")) {
					excludesIdField = true;
				}
			} else if (!key.equals("_id")) {
				includes.add(key);
			}
		}
		if (!excludesIdField) {
			includes.add(0, "_id");
		}
		return new DocumentSource(this, includes);
	}
}
