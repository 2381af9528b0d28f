/*
 * Builds a Mongo shell style find chain (a find call followed by cursor methods such as sort, skip
 * and limit) and turns it into a legacy driver DBCursor. The builder methods add calls through
 * addCallWithArgs, and addCall puts an empty find in front when the chain is still empty. The
 * stage getters read arguments back out of the chain by method name. getCursor gets its cursor
 * through openCursor, and createCursor builds it: it runs find on the named database and
 * collection, applies each later call in chain order, and then applies the paging offset and
 * limit.
 */
package t3.utils.query;

import com.mongodb.BasicDBObject;
import com.mongodb.Bytes;
import com.mongodb.Cursor;
import com.mongodb.DB;
import com.mongodb.DBCollection;
import com.mongodb.DBCursor;
import com.mongodb.DBObject;
import com.mongodb.MongoClient;
import com.mongodb.ReadPreference;
import com.mongodb.Tag;
import com.mongodb.TagSet;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.bson.BSONObject;
import org.pmw.tinylog.Logger;

import t3.utils.connman.Connection;
import t3.utils.json.JsonUtils;
import t3.utils.json.ParseException;

/**
 * FindQuery represents a find query.
 * <p>
 */
public class FindQuery extends BaseQuery {
    public FindQuery(String databaseName, String collectionName) {
        super(databaseName, collectionName);
    }

    public FindQuery(Connection conn, String databaseName, String collectionName) {
        super(conn, databaseName, collectionName);
    }

    public FindQuery(String databaseName, String collectionName, MethodCallChain methodCallChain) {
        super(databaseName, collectionName, methodCallChain);
    }

    /**
     * Add the method call to the chain.
     * <p>
     * The method should be a cursor-chaining method.
     * By default a find query is created if the chain is empty eg no call yet.
     * </p>
     *
     * @param method
     * @return the query chain
     */
    @Override
    public QueryChain addCall(ShellMethodCall method) {
        // An empty chain must start with find for isValid to pass, so a bare find() goes first;
        // adding sort({a:1}) to an empty chain gives find(), sort({a:1}). super.addCall is used
        // for the inserted call so this override does not run again for it.
        if (this.isEmpty() && !method.getName()
            .equals("find"))
            super.addCall(new ShellMethodCall("find"));
        return super.addCall(method);
    }

    /**
     * Add a find call to the query.
     *
     * @param query
     * @param projection
     * @return
     */
    public FindQuery addFind(BasicDBObject query, BasicDBObject projection) {
        // A null query becomes an empty document, so find always has a filter. The projection is
        // passed only when it is non-null, so the find call has one or two arguments, matching the
        // one- and two-argument branches in createCursor.
        if (null == projection) {
            if (null == query)
                addCallWithArgs("find", new BasicDBObject());
            else
                addCallWithArgs("find", query);
        } else {
            if (null == query)
                addCallWithArgs("find", new BasicDBObject(), projection);
            else
                addCallWithArgs("find", query, projection);
        }
        return this;
    }

    /**
     * Add a find call without projection to the query.
     *
     * @param query
     * @return
     */
    public FindQuery filter(BasicDBObject query) {
        // Same as addFind with no projection, so the find call gets a single argument.
        return addFind(query, null);
    }

    /**
     * Add a find call with query and projection parsed from json.
     *
     * @param json           the json
     * @param projectionJson the projection in json
     * @return the find query
     */
    public FindQuery findJson(String json, String projectionJson) throws ParseException {
        // Both strings are parsed before anything is added, so a ParseException from either one
        // leaves the chain unchanged.
        return addFind(JsonUtils.parseQuery(json), JsonUtils.parseProjection(projectionJson));
    }

    /**
     * Add a find call with the query parsed from json.
     *
     * @param json the json
     * @return the find query
     */
    public FindQuery filterJson(String json) throws ParseException {
        return findJson(json, null);
    }

    /**
     * Add a sort to the query.
     *
     * @param sort
     * @return the query
     */
    public FindQuery sort(BasicDBObject sort) {
        // A null sort is ignored and adds no call.
        if (null != sort) {
            addCallWithArgs("sort", sort);
        }
        return this;
    }

    /**
     * Add a sort to the query.
     *
     * @param json
     * @return the query
     */
    public FindQuery sortJson(String json) throws ParseException {
        return sort(JsonUtils.parseSort(json));
    }

    /**
     * Add a skip to the query.
     *
     * @param skip
     * @return the query
     */
    public FindQuery skip(int skip) {
        // Only a positive skip adds a call; zero or a negative value leaves the chain as it is,
        // and getSkip then reports 0.
        if (skip > 0) {
            addCallWithArgs("skip", skip);
        }
        return this;
    }

    /**
     * Add a limit to the query.
     *
     * @param limit
     * @return the query
     */
    public FindQuery limit(int limit) {
        // Only a positive limit adds a call, so 0 means no limit and getLimit reports 0 when no
        // limit call exists.
        if (limit > 0) {
            addCallWithArgs("limit", limit);
        }
        return this;
    }

    @Override
    public BasicDBObject getMatchStage() {
        // The filter is argument 0 of the find call and the projection is argument 1, matching the
        // order addFind uses.
        return (BasicDBObject) getArgument("find", 0, BasicDBObject.class);
    }

    @Override
    public BasicDBObject getProjectStage() {
        return (BasicDBObject) getArgument("find", 1, BasicDBObject.class);
    }

    @Override
    public BasicDBObject getSortStage() {
        return (BasicDBObject) getArgument("sort", 0, BasicDBObject.class);
    }

    @Override
    public int getSkip() {
        Number n = (Number) getArgument("skip", 0, Number.class);
        // If there is no skip argument, n is null and 0 is returned; a fractional value is cut
        // down by intValue, so 2.9 becomes 2.
        return (null == n) ? 0 : n.intValue();
    }

    @Override
    public int getLimit() {
        Number n = (Number) getArgument("limit", 0, Number.class);
        return (null == n) ? 0 : n.intValue();
    }

    /**
     * Return the DBCursor of this query.
     *
     * @return
     */
    private DBCursor getCursor() {
        return (DBCursor) openCursor();
    }

    /**
     * Set the query to not time out.
     */
    public void setNoCursorTimeout() {
        // The current flags are saved before adding the no-timeout option so they can be put back
        // exactly.
        DBCursor cursor = getCursor();
        int flags = cursor.getOptions();
        cursor.addOption(Bytes.QUERYOPTION_NOTIMEOUT);
        // Check if timeout is supported; restore the previous options if not.
        try {
            // hasNext makes the driver run the query, so a server that rejects the option fails
            // here instead of at a later read.
            cursor.hasNext();
        }
        catch (Exception e) {
            Logger.warn(e,
                        "Not using option 'noCursorTimeout' since not supported for current query.");
            // Clearing the options and then setting the saved flags undoes only the no-timeout
            // option, so the cursor keeps the options it had before.
            cursor.resetOptions();
            cursor.setOptions(flags);
        }
    }

    @Override
    public long getCount() {
        // The count uses only the match stage through the collection, so skip, limit, sort and the
        // paging offset or limit do not change it; getSize goes through the base class instead.
        long n = getCursor().getCollection().getCount(this.getMatchStage());
        Logger.debug(
            String.format(
                "FindQuery: find cursor %s reports count of %d",
                System.identityHashCode(this),
                n));
        return n;
    }

    @Override
    public long getSize() {
        long n = super.getSize();
        Logger.debug(String.format(
            "FindQuery: find cursor %s reports size of %d",
            System.identityHashCode(this),
            n));
        return n;
    }

    @Override
    public void reset() {
        // Hands off to the base class, which holds the cursor.
        resetCursor();
    }

    @Override
    public DBObject explain() {
        // Explains the cursor that getCursor returns, so the plan reflects every chained call and
        // the paging settings.
        DBCursor cursor = getCursor();
        return cursor.explain();
    }

    //----------------------------------------------------------------------------------
    // DBCursor helpers
    //----------------------------------------------------------------------------------

    @Override
    protected Cursor createCursor(Connection conn) {
        // The database and the collection must both be set, or an IllegalArgumentException stops
        // cursor creation before find runs.
        String dbName = getDatabaseName();
        if (null == dbName)
            throw new IllegalArgumentException("Database must be set.");
        DB db = ((MongoClient) conn.getClient()).getDB(dbName);
        String collName = getCollectionName();
        if (null == collName)
            throw new IllegalArgumentException("Collection must be set.");
        DBCollection coll = db.getCollection(collName);

        // Find query
        ShellMethodCall findCall = getCall("find");
        // A chain without a find call is treated as find({}), which matches every document.
        if (null == findCall) {
            findCall = new ShellMethodCall("find", new BasicDBObject());
        }

        DBCursor cursor;
        // The argument count picks the find overload. An argument that is not a DBObject makes
        // castArgument return null and fails as an invalid query or projection; for example,
        // find("x") throws "Invalid query.". Three or more arguments are rejected.
        if (findCall.argumentCount() == 0) {
            cursor = coll.find();
        } else if (findCall.argumentCount() == 1) {
            DBObject query = findCall.castArgument(0, DBObject.class);
            if (null == query)
                throw new IllegalArgumentException("Invalid query.");
            cursor = coll.find(query);
        } else if (findCall.argumentCount() == 2) {
            DBObject query = findCall.castArgument(0, DBObject.class);
            if (null == query)
                throw new IllegalArgumentException("Invalid query.");
            DBObject projection = findCall.castArgument(1, DBObject.class);
            if (null == projection)
                throw new IllegalArgumentException("Invalid projection.");
            cursor = coll.find(query, projection);
        } else {
            throw new IllegalArgumentException("Invalid number of arguments to find().");
        }

        // Always read system.profile from the primary.
        if (collName.equals("system.profile"))
            cursor.setReadPreference(ReadPreference.primary());

        // Apply all of the method calls to the cursor.
        streamSubsequentCalls().forEach(method -> {
            // Calls are applied in chain order, so when a method repeats, the driver keeps the
            // later value; limit(5) then limit(2) ends with a limit of 2. Any name not listed here
            // throws, and the cursor is not returned.
            final String methodName = method.getName();
            if ("_addSpecial".equals(methodName)) {
                applySpecial(cursor, method);
            } else if ("addOption".equals(methodName)) {
                applyOption(cursor, method);
            } else if ("batchSize".equals(methodName)) {
                applyBatchSize(cursor, method);
            } else if ("hint".equals(methodName)) {
                applyHint(cursor, method);
            } else if ("limit".equals(methodName)) {
                applyLimit(cursor, method);
            } else if ("max".equals(methodName)) {
                applyMax(cursor, method);
            } else if ("maxTimeMS".equals(methodName)) {
                applyMaxTime(cursor, method);
            } else if ("min".equals(methodName)) {
                applyMin(cursor, method);
            } else if ("pretty".equals(methodName)) {
                applyPretty(cursor, method);
            } else if ("readPref".equals(methodName)) {
                applyReadPref(cursor, method);
            } else if ("showDiskLoc".equals(methodName)) {
                applyShowDiskLoc(cursor, method);
            } else if ("skip".equals(methodName)) {
                applySkip(cursor, method);
            } else if ("snapshot".equals(methodName)) {
                applySnapshot(cursor, method);
            } else if ("sort".equals(methodName)) {
                applySort(cursor, method);
            } else {
                throw new IllegalArgumentException("Invalid cursor method '" + methodName +
                                                   "'.");
            }
        });

        // These are applied after the chain, so a positive page offset or size overrides a
        // skip or limit from the chain.
        if (pageOffset > 0)
            cursor.skip(pageOffset);
        if (pageLimit > 0)
            cursor.limit(pageLimit);

        // The logged skip is the page offset when it is positive and otherwise the chain's skip.
        // The limit is read back from the cursor, so it shows the value that finally applies.
        Logger.debug(
            String.format("FindQuery: created find cursor %s for query=%s skip=%s limit=%s",
                          System.identityHashCode(cursor), cursor.getQuery(),
                          pageOffset > 0 ? pageOffset : getSkip(), cursor.getLimit()));

        return cursor;
    }

    @Override
    protected void closeCursor(Cursor cursor) {
        Logger.debug(String.format(
            "FindQuery: closing find cursor %s",
            System.identityHashCode(cursor)));
        // Closes the cursor that was passed in; the debug line logs its identity hash, the same
        // value logged when the cursor was created.
        cursor.close();
    }

    private void applySpecial(DBCursor cursor, ShellMethodCall method) {
        // The special's name must be a String. The value is passed as given, and a call with only
        // one argument fails at getArgument(1) with an index error.
        String name = method.castArgument(0, String.class);
        if (null == name)
            throw new IllegalArgumentException("Invalid type of _addSpecial method name argument.");
        cursor.addSpecial(name, method.getArgument(1));
    }

    private void applyOption(DBCursor cursor, ShellMethodCall method) {
        // When getNumber returns null, the option is skipped instead of failing; otherwise its int
        // value is added to the cursor's flags.
        Number option = method.getNumber(0);
        if (null != option)
            cursor.addOption(option.intValue());
    }

    private void applyBatchSize(DBCursor cursor, ShellMethodCall method) {
        // A null size leaves the driver's batch size unchanged.
        Number size = method.getNumber(0);
        if (null != size)
            cursor.batchSize(size.intValue());
    }

    private void applyHint(DBCursor cursor, ShellMethodCall method) {
        // A hint can be an index name or a key-pattern document; the String form is tried first,
        // and any other type throws.
        String hint = method.castArgument(0, String.class);
        if (null != hint) {
            cursor.hint(hint);
        } else {
            DBObject index = method.castArgument(0, DBObject.class);
            if (null != index) {
                cursor.hint(index);
            } else {
                throw new IllegalArgumentException("Invalid type of hint method index argument.");
            }
        }
    }

    private void applyLimit(DBCursor cursor, ShellMethodCall method) {
        // The limit goes through intValue, so 3.7 becomes 3; a null number is ignored.
        Number limit = method.getNumber(0);
        if (null != limit)
            cursor.limit(limit.intValue());
    }

    private void applyMax(DBCursor cursor, ShellMethodCall method) {
        // max needs a document of index bounds; any other type throws instead of being skipped.
        DBObject max = method.castArgument(0, DBObject.class);
        if (null == max)
            throw new IllegalArgumentException("Invalid type of max argument.");
        cursor.max(max);
    }

    private void applyMaxTime(DBCursor cursor, ShellMethodCall method) {
        // The value is taken as milliseconds and passed as a long, so large values are not cut to
        // int.
        Number maxTimeMS = method.getNumber(0);
        if (null != maxTimeMS)
            cursor.maxTime(maxTimeMS.longValue(), TimeUnit.MILLISECONDS);
    }

    private void applyMin(DBCursor cursor, ShellMethodCall method) {
        // Like max, min needs a document and throws otherwise.
        DBObject min = method.castArgument(0, DBObject.class);
        if (null == min)
            throw new IllegalArgumentException("Invalid type of min argument.");
        cursor.min(min);
    }

    /**
     * pretty only affects how results are shown, so it is accepted and does nothing here, which
     * keeps shell chains that end in pretty() from reaching the invalid-method branch.
     */
    private void applyPretty(DBCursor cursor, ShellMethodCall method) {
        // Does nothing.
    }

    private void applyReadPref(DBCursor cursor, ShellMethodCall method) {
        // A null mode leaves the read preference unchanged. primary ignores any tag argument. With
        // one argument, the other four mode names set their untagged form, and an unknown name
        // changes nothing.
        String readPrefStr = method.getString(0);
        if (null == readPrefStr)
            return;
        if ("primary".equals(readPrefStr)) {
            cursor.setReadPreference(ReadPreference.primary());
        } else if (method.argumentCount() == 1) {
            if ("primaryPreferred".equals(readPrefStr)) {
                cursor.setReadPreference(ReadPreference.primaryPreferred());
            } else if ("secondary".equals(readPrefStr)) {
                cursor.setReadPreference(ReadPreference.secondary());
            } else if ("secondaryPreferred".equals(readPrefStr)) {
                cursor.setReadPreference(ReadPreference.secondaryPreferred());
            } else if ("nearest".equals(readPrefStr)) {
                cursor.setReadPreference(ReadPreference.nearest());
            }
        } else {
            // With a second argument: a List supplies several tag sets (elements that are not
            // BSONObject are dropped), and a single DBObject supplies one tag set. Any other type
            // sets tagArgument to null, which selects the untagged form below. For example,
            // readPref("secondary", {dc:"east"}) sets secondary with one tag set, dc=east.
            List<BSONObject> tagSetObjects = new ArrayList<BSONObject>();
            boolean singleTagSet = false;
            Object tagArgument = method.getArgument(1);
            if (tagArgument instanceof List) {
                tagSetObjects.addAll(((List<?>) tagArgument).stream()
                                         .filter(obj -> obj instanceof BSONObject)
                                         .map(obj -> (BSONObject) obj)
                                         .collect(Collectors.toList()));
            } else if (tagArgument instanceof DBObject) {
                tagSetObjects.add((DBObject) tagArgument);
                singleTagSet = true;
            } else {
                tagArgument = null;
            }
            if ("primaryPreferred".equals(readPrefStr)) {
                if (null == tagArgument)
                    cursor.setReadPreference(ReadPreference.primaryPreferred());
                else if (singleTagSet)
                    cursor.setReadPreference(
                        ReadPreference.primaryPreferred(toTagSets(tagSetObjects).get((0))));
                else
                    cursor.setReadPreference(
                        ReadPreference.primaryPreferred(toTagSets(tagSetObjects)));
            } else if ("secondary".equals(readPrefStr)) {
                if (null == tagArgument)
                    cursor.setReadPreference(ReadPreference.secondary());
                else if (singleTagSet)
                    cursor.setReadPreference(
                        ReadPreference.secondary(toTagSets(tagSetObjects).get((0))));
                else
                    cursor.setReadPreference(ReadPreference.secondary(toTagSets(tagSetObjects)));
            } else if ("secondaryPreferred".equals(readPrefStr)) {
                if (null == tagArgument)
                    cursor.setReadPreference(ReadPreference.secondaryPreferred());
                else if (singleTagSet)
                    cursor.setReadPreference(
                        ReadPreference.secondaryPreferred(toTagSets(tagSetObjects).get((0))));
                else
                    cursor.setReadPreference(
                        ReadPreference.secondaryPreferred(toTagSets(tagSetObjects)));
            } else if ("nearest".equals(readPrefStr)) {
                if (null == tagArgument)
                    cursor.setReadPreference(ReadPreference.nearest());
                else if (singleTagSet)
                    cursor.setReadPreference(
                        ReadPreference.nearest(toTagSets(tagSetObjects).get((0))));
                else
                    cursor.setReadPreference(ReadPreference.nearest(toTagSets(tagSetObjects)));
            }
        }
    }

    private void applyShowDiskLoc(DBCursor cursor, ShellMethodCall method) {
        // Any arguments are ignored; the call only switches the driver option on.
        cursor.showDiskLoc();
    }

    private void applySkip(DBCursor cursor, ShellMethodCall method) {
        Number skip = method.getNumber(0);
        if (null != skip)
            cursor.skip(skip.intValue());
    }

    private void applySnapshot(DBCursor cursor, ShellMethodCall method) {
        // Like showDiskLoc, this ignores arguments and only turns on snapshot mode.
        cursor.snapshot();
    }

    private void applySort(DBCursor cursor, ShellMethodCall method) {
        // The sort order must be a document such as {a:1}; any other type throws.
        DBObject order = method.castArgument(0, DBObject.class);
        if (null == order)
            throw new IllegalArgumentException("Invalid type of sort argument.");
        cursor.sort(order);
    }

    private List<TagSet> toTagSets(List<BSONObject> tagSetObject) {
        // Each document becomes one TagSet, with one tag per key in keySet order. Values are
        // turned into text, so {rack: 1} gives the tag rack="1".
        if (null == tagSetObject)
            return null;
        return tagSetObject.stream().map(obj -> {
            List<Tag> tags = new ArrayList<Tag>();
            Set<String> keys = obj.keySet();
            for (String key : keys) {
                String value = obj.get(key).toString();
                tags.add(new Tag(key, value));
            }
            return new TagSet(tags);
        }).collect(Collectors.toList());
    }

    /**
     * Is this a valid call chain.
     *
     * @return
     */
    @Override
    protected boolean isValid() {
        // The chain is valid only when its first call is find and the base class checks also pass.
        return
            "find".equals(getFirstCall().getName()) &&
            super.isValid();
    }
}
