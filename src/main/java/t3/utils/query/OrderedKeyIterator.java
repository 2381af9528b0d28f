/*
 * Walks a document's keys with a chosen order first: it returns every entry of names in list
 * order, and then the source keys not yet returned. A listed name is returned even if the source
 * lacks it, and a name listed twice is returned twice. The iterator over the remaining keys is
 * created in hasNext, so hasNext must be called before next once the list runs out.
 */
package t3.utils.query;

import com.google.common.collect.Sets;

import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.bson.BSONObject;

class OrderedKeyIterator implements Iterator<String> {
    final DocumentSource owner;
    final BSONObject source;
    final List<String> names;
    private Set<String> remainingKeys;
    private Iterator<String> keyIterator;
    private Iterator<String> listIterator;

    OrderedKeyIterator(final DocumentSource owner, final BSONObject source, final List<String> names) {
        this.owner = owner;
        this.source = source;
        this.names = names;
        // A copy of the keys, so that removing the names already returned leaves the source
        // document unchanged.
        this.remainingKeys = Sets.newHashSet(this.source.keySet());
        this.keyIterator = null;
        this.listIterator = this.names.iterator();
    }

    @Override
    public boolean hasNext() {
        final boolean listHasMore = this.listIterator.hasNext();
        if (listHasMore) {
            return true;
        }
        // The remaining-key iterator is created only after the list is used up, so it leaves out
        // every listed name next has removed.
        if (null == this.keyIterator) {
            this.keyIterator = this.remainingKeys.iterator();
        }
        return this.keyIterator.hasNext();
    }

    @Override
    public String next() {
        final boolean listHasMore = this.listIterator.hasNext();
        if (listHasMore) {
            final String next = this.listIterator.next();
            this.remainingKeys.remove(next);
            return next;
        } else {
            return this.keyIterator.next();
        }
    }
}
