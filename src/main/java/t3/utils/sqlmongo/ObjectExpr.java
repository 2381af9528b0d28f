/*
 * Represents a Mongo filter document as an insertion-ordered map from keys to expressions. It
 * becomes a BasicDBObject by calling toDbValue on each value. Static factories turn
 * operator/operand and key/value pairs into objects, routing $and and $or to their own types and
 * resolving $not to a chained counterpart. Each object can be chained to another; the comparison
 * and BETWEEN builders use this to hold the negated filter, which NOT then swaps in. normalizeAnd
 * collapses an $and into one document when its operands share no keys.
 */
package t3.utils.sqlmongo;

import com.google.common.collect.ImmutableMap;
import com.mongodb.BasicDBObject;

import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.math3.util.Pair;

public class ObjectExpr extends Expression implements Chainable {
    public static final Map<String, String> INVERSE_OPERATORS;

    static {
        ImmutableMap.Builder<String, String> builder = ImmutableMap.builder();
        // Each pair is registered both ways, so the map also takes $ne to $eq, $gte to $lt and $gt
        // to $lte.
        Stream.of(
                new Pair<>("$eq", "$ne"),
                new Pair<>("$lt", "$gte"),
                new Pair<>("$lte", "$gt")
        ).forEach(pair -> {
            builder.put(pair.getKey(), pair.getValue());
            builder.put(pair.getValue(), pair.getKey());
        });

        INVERSE_OPERATORS = builder.build();
    }

    public static ObjectExpr fromOperator(String operator, Object operand) {
        if ("$and".equals(operator)) {
            if (operand instanceof ExpressionList) {
                return new AndExpr((ExpressionList) operand);
            }
            else if (operand instanceof Collection) {
                return new AndExpr((Collection) operand);
            }
        }
        else if ("$or".equals(operator)) {
            if (operand instanceof ExpressionList) {
                return new OrCriteria((Collection) ((ExpressionList) operand).getValue());
            }
            else if (operand instanceof Collection) {
                return new OrCriteria((Collection) operand);
            }
        }
        else if ("$not".equals(operator) && operand instanceof Chainable && ((Chainable) operand).hasChained()) {
            return ((Chainable) operand).getChained();
        }

        // Also reached by $and or $or when the operand is neither an ExpressionList nor a
        // Collection.
        return new ObjectExpr(operator, operand);
    }

    public static ObjectExpr fromKeyValue(Expression key, Object value) {
        if (key instanceof Identifier) {
            // The identifier's text becomes the key. For example, key age with value {$gt: 5}
            // builds {age: {$gt: 5}}.
            return fromOperator(key.getValue().toString(), value);
        }

        throw new IllegalArgumentException(String.format("invalid key: %s\n" +
                "An identifier is required. Consider encasing in back-quotes or square brackets.", key));
    }

    public static ObjectExpr merge(Collection expressions) {
        return new ObjectExpr(expressions);
    }

    protected ObjectExpr(Collection objectExpressions) {
        // Each operand's map is copied in order, so on a repeated key the later operand overwrites
        // the earlier one.
        this();
        ((Collection<?>) objectExpressions).stream()
                .map(ObjectExpr.class::cast)
                .map(ObjectExpr::getValue)
                .map(Map.class::cast)
                .forEach(this::putAll);
    }

    protected ObjectExpr(String key, Object value) {
        this();
        put(key, value);
    }

    protected ObjectExpr() {
        super(new LinkedHashMap<>());
    }

    public BasicDBObject toBasicDBObject() {
        final BasicDBObject dbObject = new BasicDBObject();
        ((Map<String, Expression>) getValue()).forEach((key, expr) -> dbObject.put(key, expr.toDbValue()));
        return dbObject;
    }

    protected void put(String key, Object value) {
        Expression expr;
        if (value instanceof Expression) {
            expr = (Expression) value;
        }
        else {
            // Plain values are wrapped as literals so that toBasicDBObject can call toDbValue on
            // every entry.
            expr = Literal.fromValue(value);
        }

        ((Map<String, Expression>) getValue()).put(key, expr);
    }

    protected void putAll(Map m) {
        ((Map) getValue()).putAll(m);
    }

    public boolean isEmpty() {
        return ((Map) getValue()).isEmpty();
    }

    public boolean containsKey(String key) {
        return ((Map) getValue()).containsKey(key);
    }

    private ObjectExpr chained = null;

    public ObjectExpr chain(ObjectExpr objectExpr) {
        // Chaining is made mutual: a target with no partner yet is chained back to this. A target
        // that already has a partner keeps it, so a link can be one-way.
        chained = objectExpr;

        if (!objectExpr.hasChained()) {
            objectExpr.chain(this);
        }

        return this;
    }

    @Override
    public final ObjectExpr getChained() {
        return chained;
    }

    public static ObjectExpr fromComparison(Expression key, String operator, Expression operand) {
        if (INVERSE_OPERATORS.containsKey(operator)) {
            // For $eq the filter is the plain {key: value} form. The ComparisonExpr is built only
            // for its $ne counterpart, which is then re-pointed at eq so that each links to the
            // other.
            if ("$eq".equals(operator)) {
                ObjectExpr eq = fromKeyValue(key, operand);
                return eq.chain(new ComparisonExpr(key, operand, operator).getChained().chain(eq));
            }

            return new ComparisonExpr(key, operand, operator);
        }
        else {
            // An operator outside the six inverse entries becomes {key: {operator: operand}} with
            // no chained negation.
            return fromKeyValue(key, fromOperator(operator, operand));
        }
    }

    public static ObjectExpr normalizeAnd(ObjectExpr objectExpr) {
        if (objectExpr instanceof AndExpr) {
            List contents = ((AndExpr) objectExpr).getContents();
            List<Set> providedKeySets = (List<Set>) ((List<?>) contents).stream()
                    .map(ObjectExpr.class::cast)
                    .map(ObjectExpr::getValue)
                    .map(Map.class::cast)
                    .map(Map::keySet)
                    .collect(Collectors.toList());

            // Merging would let a later operand overwrite an earlier one on a shared key, so an
            // $and with repeated keys is kept as is. For example, [{a:1},{b:2}] merges to {a:1,
            // b:2}, while [{a:1},{a:2}] stays an $and.
            if (hasDuplicateKeys(providedKeySets)) {
                return objectExpr;
            }
            else {
                return merge(contents);
            }
        }

        return objectExpr;
    }

    private static boolean hasDuplicateKeys(Collection keySets) {
        Set merged = new HashSet();
        int providedSize = 0;
        for (Collection keySet : (Collection<Collection>) keySets) {
            providedSize += keySet.size();
            merged.addAll(keySet);
        }
        // Any key in more than one set makes the union smaller than the summed sizes. For example,
        // {a} and {a,b} sum to 3 but their union has 2.
        return merged.size() != providedSize;
    }

    @Override
    public Object toDbValue() {
        return toBasicDBObject();
    }
}
