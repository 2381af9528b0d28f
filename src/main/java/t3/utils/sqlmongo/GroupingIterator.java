package t3.utils.sqlmongo;

import java.util.Iterator;

/**
 * Hands out the SELECT-list positions of one column of a grouped query; getCount is how many it
 * has handed out so far.
 */
public class GroupingIterator implements Iterator<Integer> {
    /**
     * Every call to next that returns a position raises the count by one.
     */
    private final Iterator<Integer> positions;
    private int count = 0;

    public GroupingIterator(MongoQuery owner, Iterator<Integer> positions) {
        this.positions = positions;
    }

    @Override
    public boolean hasNext() {
        return positions.hasNext();
    }

    @Override
    public Integer next() {
        Integer position = positions.next();
        // The count rises only after the underlying next returns, so a call past the end that
        // throws leaves it unchanged.
        count++;
        return position;
    }

    public Integer getCount() {
        return count;
    }
}
