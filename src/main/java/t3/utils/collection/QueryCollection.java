package t3.utils.collection;

import t3.utils.query.BaseQuery;

/**
 * The documents of a collection that a query selects.
 */
public class QueryCollection {
    private final BaseQuery query;

    public QueryCollection(BaseQuery query) {
        this.query = query;
    }

    public BaseQuery getQuery() {
        return query;
    }

    /**
     * "database.collection"
     */
    public String getName() {
        // Built from the query on every call, e.g. "shop.orders" for database shop and collection
        // orders.
        return query.getDatabaseName() + "." + query.getCollectionName();
    }
}
