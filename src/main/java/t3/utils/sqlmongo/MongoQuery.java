/*
 * Holds the parts of one converted SELECT and turns them into a runnable query object. The
 * converter fills it through the setters. toQuery then builds a find query when no group keys are
 * set, and otherwise an aggregate query with match, group, project, sort, skip and limit. The
 * groupings multimap maps each selected expression to its SELECT positions, which lets the
 * aggregate path rebuild columns in the order they were written.
 */
package t3.utils.sqlmongo;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Maps;
import com.google.common.collect.Multimap;
import com.mongodb.BasicDBObject;

import java.util.Comparator;
import java.util.Iterator;
import java.util.Objects;
import java.util.PriorityQueue;

import org.antlr.v4.runtime.ParserRuleContext;
import org.apache.commons.math3.util.Pair;

import t3.utils.Triple;
import t3.utils.query.AggregateQuery;
import t3.utils.query.BaseQuery;
import t3.utils.query.FindQuery;

/**
 * A SQL statement converted into a MongoDB query.
 */
public class MongoQuery extends ParsedSqlQuery {

    private String collection;

    /**
     * Starts as an empty object so an unfiltered query still has a match document; setWhere
     * never allows null later.
     */
    private ObjectExpr where = new PlainObjectExpr();

    private ObjectExpr projection = null;

    /**
     * Maps each selected expression to its zero-based SELECT position(s), with one entry per
     * column. An expression written twice has two positions, so size() is the column count.
     */
    private Multimap groupings = null;

    private ObjectExpr sort = null;

    /**
     * Set only for aggregate output: it holds the GROUP BY keys, or an empty list when the SELECT
     * has aggregates but no GROUP BY. toQuery chooses its path on this field alone.
     */
    private ExpressionList groupKeys = null;

    /**
     * Every aggregate of the SELECT list in order, repeats included.
     */
    private ExpressionList aggregates = null;

    private long skip = 0L;

    private long limit = 0L;

    private final boolean distinct = false;


    public MongoQuery(String sql, ParserRuleContext context) {
        super(sql, context);
    }

    /**
     * Fields are assigned by reference, so both instances share the same where, projection, sort
     * and grouping objects until a setter replaces one.
     */
    public MongoQuery(MongoQuery from, String sql, ParserRuleContext context) {
        super(sql, context);
        this.collection = from.collection;
        this.where = from.where;
        this.projection = from.projection;
        this.groupings = from.groupings;
        this.sort = from.sort;
        groupKeys = from.groupKeys;
        aggregates = from.aggregates;
        this.skip = from.skip;
        this.limit = from.limit;
    }

    public String getCollection() {
        return collection;
    }

    public void setCollection(String collection) {
        this.collection = collection;
    }

    public ObjectExpr getWhere() {
        return where;
    }

    public void setWhere(ObjectExpr where) {
        // requireNonNull rejects null before normalizeAnd runs.
        this.where = ObjectExpr.normalizeAnd(Objects.requireNonNull(where));
    }

    public ObjectExpr getProjection() {
        return projection;
    }

    public void setProjection(ObjectExpr projection) {
        this.projection = projection;
    }

    public void setGroupings(Multimap groupings) {
        this.groupings = groupings;
    }

    public ObjectExpr getSort() {
        return sort;
    }

    public void setSort(ObjectExpr sort) {
        this.sort = sort;
    }

    public ExpressionList getGroupKeys() {
        return groupKeys;
    }

    public ExpressionList getAggregates() {
        return aggregates;
    }

    public void setGroupKeysAndAggregates(ExpressionList groupKeys, ExpressionList aggFunctions) {
        this.groupKeys = groupKeys;
        this.aggregates = aggFunctions;
    }

    public long getSkip() {
        return skip;
    }

    public void setSkip(long skip) {
        this.skip = skip;
    }

    public long getLimit() {
        return limit;
    }

    public void setLimit(long limit) {
        this.limit = limit;
    }

    @Override
    public BaseQuery toQuery() {
        if (groupKeys != null) {
            return buildAggregateWithGroup();
        }
        return buildFind();
    }

    /**
     * Builds a plain find query.
     */
    private BaseQuery buildFind() {
        return buildFindCommand();
    }

    /**
     * Builds the find query from the current state.
     */
    private FindQuery buildFindCommand() {
        return new FindQuery(null, collection)
                .addFind((where != null) ? where.toBasicDBObject() : null,
                        (projection != null) ? projection.toBasicDBObject() : null)
                .sort((sort != null) ? sort.toBasicDBObject() : null)
                .skip((int) skip)
                .limit((int) limit);
    }

    /**
     * Builds an aggregate query that projects the selected columns in column order.
     */
    private AggregateQuery buildAggregateWithSort() {
        AggregateQuery query = new AggregateQuery(null, collection)
                .withMatch((where != null) ? where.toBasicDBObject() : null);
        applySortProjection(query);
        return query.withSort((sort != null) ? sort.toBasicDBObject() : null)
                .withSkip((int) skip)
                .withLimit((int) limit);
    }

    private void applySortProjection(AggregateQuery query) {
        // Orders entries by SELECT position, the Triple's second value, so polling yields columns
        // in the order they were written. getCount is read before next advances the iterator.
        PriorityQueue<Triple<Expression, Integer, Integer>> queue = new PriorityQueue<>(
                Comparator.comparing((Triple<Expression, Integer, Integer> entry) -> entry.second));
        groupings.keySet().forEach((Object col) -> {
            GroupingIterator positions = new GroupingIterator(MongoQuery.this, groupings.get((Expression) col).iterator());
            while (positions.hasNext()) {
                Integer count = positions.getCount();
                queue.add(new Triple<Expression, Integer, Integer>((Expression) col, positions.next(), count));
            }
        });
        // Every grouping key must be an Identifier, or the cast below throws ClassCastException.
        // BasicDBObject keeps insertion order, so output keys follow SELECT order.
        BasicDBObject projection = new BasicDBObject("_id", Integer.valueOf(0));
        while (!queue.isEmpty()) {
            Triple<Expression, Integer, Integer> entry = queue.poll();
            Expression col = entry.first;
            String name = ((Identifier) col).getIdentifier();
            projection.put(name, "$" + name);
        }
        query.withProject(projection);
    }

    /**
     * Builds an aggregate query that groups by the GROUP BY keys, computes the aggregates
     * under escaped field names and then projects every column at its position in the SELECT list.
     */
    private AggregateQuery buildAggregateWithGroup() {
        AggregateQuery query = new AggregateQuery(null, collection)
                .withMatch((where != null) ? where.toBasicDBObject() : null);
        applyGroupProjection(query);
        return query.withSort((sort != null) ? sort.toBasicDBObject() : null)
                .withSkip((int) skip)
                .withLimit((int) limit);
    }

    private void applyGroupProjection(AggregateQuery query) {
        // One slot per SELECT column; each slot later holds the output name and the path the value
        // is read from.
        Pair<String, String>[] aliasIndex = new Pair[groupings.size()];
        // One iterator per distinct expression, shared by all passes below, so no position is
        // handed out twice. A key listed twice in GROUP BY finds its iterator already used up and
        // adds nothing more.
        final ImmutableMap<Expression, GroupingIterator> colIter = Maps.toMap(groupings.keySet(),
                (Expression expr) -> new GroupingIterator(this, groupings.get(expr).iterator()));
        // With no group keys, _id stays an empty document, so all matched documents form one
        // group.
        BasicDBObject _id = new BasicDBObject();
        BasicDBObject group = new BasicDBObject("_id", _id);
        this.groupKeys.stream().forEach((Expression expr) -> {
            String name = ((Identifier) expr).getIdentifier();
            final Iterator<Integer> positions = colIter.get(expr);
            while (positions.hasNext()) {
                //required field mapping to be escaped
                String encodedName = MongoQuery.this.escapeFieldName(name);
                _id.put(encodedName, "$" + name);
                // Key values sit under _id after grouping; e.g. key city at position 0 fills slot
                // 0 with (city, $_id.city).
                aliasIndex[positions.next()] = new Pair(name, "$_id." + encodedName);
            }
        });
        this.aggregates.forEach((Expression expr) -> {
            assert expr instanceof AggregateFunction;
            AggregateFunction functionExpr = (AggregateFunction) expr;
            // The output field is named after the call text; e.g. function name SUM over price
            // gives SUM(price). Any dots are then escaped.
            String name = functionExpr.getFunctionName() + "(" + functionExpr.getIdentifier() + ")";
            final Iterator<Integer> positions = colIter.get(expr);
            String encodedName = MongoQuery.this.escapeFieldName(name);
            group.append(encodedName, functionExpr.toMongoExpression());
            // A repeated aggregate is in the list once per position, so each pass takes its next
            // position and every slot is filled.
            aliasIndex[positions.next()] = new Pair(encodedName, "$" + encodedName);
        });
        // Example: SELECT city, SUM(price) ... GROUP BY city projects {_id: 0, city: $_id.city,
        // SUM(price): $SUM(price)}. The loop below relies on every slot having been filled.
        query.withGroup(group);
        BasicDBObject projection = new BasicDBObject("_id", Integer.valueOf(0));
        for (Pair<String, String> p : aliasIndex) {
            projection.put(p.getFirst(), p.getSecond());
        }
        query.withProject(projection);
    }

    // MongoDB field names must not contain dots
    private String escapeFieldName(String name) {
        // Every dot becomes one fixed substitute character. The _id keys and the projection paths
        // use the same mapping, so they line up.
        return name.replace(".", "\u1390");
    }


}
