/*
 * An in-memory cursor over an AggregateQuery's cached documents that returns at most limit
 * documents starting at offset, where a limit of zero means no limit. It has no server side, so
 * its id is 0, its address is null and close does nothing.
 */
package t3.utils.query;

import static java.lang.String.format;

import com.mongodb.Cursor;
import com.mongodb.DBObject;
import com.mongodb.ServerAddress;

import org.pmw.tinylog.Logger;

class PageCursor implements Cursor {
	
	int offset;
	int limit;
	int position;

	final AggregateQuery query;

	public PageCursor(AggregateQuery query, int offset, int limit) {
		this.query = query;
		this.offset = offset;
		this.limit = limit;
		this.position = 0;
	}

	@Override
	public long getCursorId() {
		return 0;
	}

	@Override
	public ServerAddress getServerAddress() {
		return null;
	}

	@Override
	public void close() {
	}

	@Override
	public boolean hasNext() {
		// With offset 10, limit 5 and 12 cached documents, it yields indexes 10 and 11 and then
		// stops.
		return (limit == 0 || position < limit) && offset + position < query.cachedDocuments.size();
	}

	@Override
	public DBObject next() {
		DBObject result = (DBObject)query.cachedDocuments.get(offset + position);
		Logger.debug(format("AggregateQuery: page cursor %s returns a document at offset %d: %s", 
				System.identityHashCode(this), offset + position, result));
		position++;
		return result;
	}
}
