/*
 * An empty ObjectExpr with a public no-argument constructor, rendered as its BasicDBObject.
 */
package t3.utils.sqlmongo;

public class PlainObjectExpr extends ObjectExpr {
    @Override
    public Object toDbValue() {
        return super.toBasicDBObject();
    }
}
