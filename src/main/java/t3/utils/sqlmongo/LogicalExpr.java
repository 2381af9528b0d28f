/*
 * Represents a Mongo logical operator object {operator: [items]}. The items list is the same
 * ExpressionList stored under the key, so addItem changes the object in place. Items must be
 * object filters. A nested expression with the same operator has its items spliced in rather than
 * nested, so an $and inside an $and flattens.
 */
package t3.utils.sqlmongo;

import java.util.Collection;
import java.util.List;
import java.util.function.Consumer;
import java.util.stream.Collectors;

public class LogicalExpr extends ObjectExpr {
    protected final String key;
    protected final ExpressionList items;

    public LogicalExpr(String operator) {
        key = operator;
        items = new ExpressionList();
        super.put(operator, items);
    }

    public LogicalExpr(String operator, Collection objectExpressions) {
        this(operator);
        objectExpressions.forEach((Consumer<Expression>) this::addItem);
    }

    public List getContents() {
        return items.stream()
                .map(ObjectExpr.class::cast)
                .collect(Collectors.toList());
    }

    public LogicalExpr addItem(Expression expression) {
        if (!(expression instanceof ObjectExpr)) {
            throw new IllegalArgumentException("not an ObjectExpression: " + expression);
        }
        if (expression instanceof LogicalExpr && ((LogicalExpr) expression).key.equals(key)) {
            // For example, adding $and[a, b] to $and[c] gives $and[c, a, b].
            items.addAllFrom(((LogicalExpr) expression).items);
        }
        else {
            items.addExpression(expression);
        }
        return this;
    }

    @Override
    public Object toDbValue() {
        return super.toBasicDBObject();
    }
}
