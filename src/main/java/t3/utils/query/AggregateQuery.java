/*
 * Builds a MongoDB aggregation pipeline from stages added through the with methods and serves its
 * results as a cursor. On the first cursor open, every stage except $skip and $limit is sent to
 * the server and the whole result is read into cachedDocuments. Paging then happens in memory in a
 * PageCursor, whose offset and limit come from setPage when positive and otherwise from the
 * query's own $skip and $limit stages. Later cursors reuse the cache, so getCount reports the full
 * result size while getSize applies skip and limit.
 */
package t3.utils.query;

import static java.lang.String.format;

import com.mongodb.AggregationOptions;
import com.mongodb.BasicDBObject;
import com.mongodb.Cursor;
import com.mongodb.DB;
import com.mongodb.DBCollection;
import com.mongodb.DBObject;
import com.mongodb.MongoClient;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.pmw.tinylog.Logger;

import t3.utils.connman.Connection;

public class AggregateQuery extends BaseQuery {

	/**
	 * Stages are kept in insertion order, and each is a one-key BasicDBObject mapping the stage
	 * operator to its value.
	 */
	private List stages = new ArrayList();

	public AggregateQuery(String databaseName, String collectionName) {
		super(databaseName, collectionName);
	}

	public AggregateQuery(Connection connection, String databaseName, String collectionName) {
		super(connection, databaseName, collectionName);
	}

	public AggregateQuery(String databaseName, String collectionName, MethodCallChain methodCallChain) {
		super(databaseName, collectionName, methodCallChain);
	}

	public void addStage(String name, Object value) {
		stages.add(new BasicDBObject(name, value));
	}

	private Object getStageValue(String name) {
		return findFirstValue(stages, name);
	}

	private static Object findFirstValue(List objects, String key) {
		// Returns the value of the first stage that carries the key, or null if none does, so with
		// two $match stages the getters report only the first.
		return objects.stream().map(each -> ((BasicDBObject) each).get(key)).filter(each -> each != null).findFirst().orElse(null);
	}
	
	public AggregateQuery withMatch(BasicDBObject match) {
		// A null match still adds an empty $match stage, which matches every document.
		addStage("$match", match != null ? match : new BasicDBObject());
		return this;
	}
	
	public AggregateQuery withProject(BasicDBObject project) {
		if (project != null) {
			addStage("$project", project);
		}
		return this;
	}
	
	public AggregateQuery withSort(BasicDBObject sort) {
		if (sort != null) {
			addStage("$sort", sort);
		}
		return this;
	}

	public AggregateQuery withSkip(int skip) {
		// A skip of zero or less adds no stage, and limit below follows the same rule.
		if (skip > 0) {
			addStage("$skip", skip);
		}
		return this;
	}

	public AggregateQuery withLimit(int limit) {
		if (limit > 0) {
			addStage("$limit", limit);
		}
		return this;
	}
	
	public AggregateQuery withGroup(BasicDBObject group) {
		if (group != null) {
			addStage("$group", group);
		}
		return this;
	}

	@Override
	public BasicDBObject getMatchStage() {
		return (BasicDBObject)getStageValue("$match");
	}

	@Override
	public BasicDBObject getProjectStage() {
		return (BasicDBObject)getStageValue("$project");
	}

	@Override
	public BasicDBObject getSortStage() {
		return (BasicDBObject)getStageValue("$sort");
	}
	
	@Override
	public int getSkip() {
		Object stage = getStageValue("$skip");
		// The stored value is read as a Number, so int and long values both convert.
		return stage != null ? ((Number)stage).intValue() : 0;
	}

	@Override
	public int getLimit() {
		Object stage = getStageValue("$limit");
		return stage != null ? ((Number)stage).intValue() : 0;
	}
	
	public BasicDBObject getGroupStage() {
		return (BasicDBObject)getStageValue("$group");
	}
	
	@Override
	public void reset() {
		throw new UnsupportedOperationException();
	}
	
	@Override
	public long getCount() {
		// Counts the whole cached result before skip and limit. Opening the cursor fills the cache
		// on the first call.
		openCursor();
		long count = cachedDocuments.size();
		Logger.debug(format("AggregateQuery: page cursor %s reports count of %d", System.identityHashCode(this), count));
		return count;
	}
	
	@Override
	public long getSize() {
		long size = super.getSize();
		Logger.debug(format("AggregateQuery: page cursor %s reports size of %d", System.identityHashCode(this), size));
		return size;
	}

	@Override
	public DBObject explain() {
		return new BasicDBObject("Not yet supported", "Explaining of aggregation queries is not yet supported, but will be introduced in an upcoming release.");
	}
	
	private DBCollection resolveCollection(Connection connection) {
		String databaseName = getDatabaseName();
		if (databaseName == null) {
			throw new IllegalArgumentException("Database must be set.");
		}
		// The connection's client is cast to MongoClient, and the cast fails for any other client
		// type.
		DB database = ((MongoClient)connection.getClient()).getDB(databaseName);
		String collectionName = getCollectionName();
		if (collectionName == null) {
			throw new IllegalArgumentException("Collection must be set.");
		}
		return database.getCollection(collectionName);
	}

	private AggregationOptions buildAggregationOptions() {
		return AggregationOptions.builder().build();
	}

	@Override
	protected Cursor createCursor(Connection connection) {
		// This fetches from the server only while nothing is cached, so reopening after setPage
		// reuses the earlier result.
		cacheDocuments(connection);
		// A page set with setPage overrides the query's own $skip and $limit, as in FindQuery.
		PageCursor cursor = new PageCursor(this, pageOffset > 0 ? pageOffset : getSkip(), pageLimit > 0 ? pageLimit : getLimit());
		Logger.debug(format("AggregateQuery: creating page cursor %s over cached %d document(s) with skip=%d limit=%d", System.identityHashCode(cursor), cachedDocuments.size(), cursor.offset, cursor.limit));
		return cursor;
	}
	
	@Override
	protected void closeCursor(Cursor cursor) {
		Logger.debug(format("AggregateQuery: closing page cursor %s", System.identityHashCode(cursor)));
		cursor.close();
	}

	/**
	 * Stays null until the first complete fetch; PageCursor reads it directly.
	 */
	List cachedDocuments = null;

	private void cacheDocuments(Connection connection) {

		if (cachedDocuments != null) {
			return;
		}

		List documents = new ArrayList();

		Logger.debug(format("AggregateQuery: caching documents for aggregate query=%s group=%s *ignoring* skip=%s limit=%s", 
				getMatchStage(), getGroupStage(), getSkip(), getLimit()));

		// skip and limit are left out here; paging is done by the page cursor over the cached documents
		List aggregationStages = (List) stages.stream()
				.filter(each -> ((BasicDBObject) each).get("$skip") == null && ((BasicDBObject) each).get("$limit") == null)
				.collect(Collectors.toList());

		// The filtered pipeline keeps the remaining stages in their order, and the options are the
		// driver defaults.
		Cursor cursor = resolveCollection(connection).aggregate(aggregationStages, buildAggregationOptions());

		try {
			while (cursor.hasNext()) {
				documents.add(cursor.next());
			}
		} finally {
			// The server cursor is closed even when reading fails. Nothing is cached then, so the
			// next cursor fetches the documents again.
			cursor.close();
		}
		// Assigned only after the whole result has been read, so a failed read never leaves a
		// partial cache.
		cachedDocuments = documents;

		Logger.debug(format("AggregateQuery: cached %d document(s)", cachedDocuments.size()));
	}

	@Override
	protected boolean isValid() {
		// Requires the chain's first call to be named aggregate. validate runs on every addCall,
		// including the calls the constructor copies in, and an empty chain makes getFirstCall
		// return null here.
		return "aggregate".equals(getFirstCall().getName()) && super.isValid();
	}
}
