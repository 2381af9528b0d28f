/*
 * An Expression whose value is a mutable ArrayList of child expressions. It adds list operations
 * and iteration, and converts to a BasicDBList by calling toDbValue on each child in order.
 */
package t3.utils.sqlmongo;

import com.mongodb.BasicDBList;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.function.Consumer;
import java.util.stream.Stream;

public class ExpressionList extends Expression implements Iterable<Expression> {
    /**
     * The Collection is raw, so elements are not type-checked here. A non-Expression element only
     * fails with ClassCastException later, in get, in iteration or in toDbList.
     */
    public ExpressionList(Collection expression_list) {
        this();

        addAll(expression_list);
    }

    public ExpressionList() {
        super(new ArrayList<>());
    }

    public void addExpression(Expression key) {
        ((List)getValue()).add(key);
    }

    public void addAll(Collection expressions) {
        ((List)getValue()).addAll(expressions);
    }

    public void addAllFrom(ExpressionList expressions) {
        addAll(((List)expressions.getValue()));
    }

    public int size() { return ((List)getValue()).size(); }
    public boolean isEmpty() { return ((List)getValue()).isEmpty(); }
    public Expression get(int index) { return (Expression) ((List)getValue()).get(index); }
    public Stream<Expression> stream() { return ((List)getValue()).stream(); }

    @Override
    public Iterator<Expression> iterator() {
        return ((List)getValue()).iterator();
    }

    public BasicDBList toDbList() {
        BasicDBList list = new BasicDBList();

        ((List)getValue()).forEach((Consumer<Expression>) expression -> list.add(expression.toDbValue()));

        return list;
    }

    @Override
    public Object toDbValue() {
        return toDbList();
    }

}
