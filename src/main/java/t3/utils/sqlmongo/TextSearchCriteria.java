/*
 * Full-text search filter. It holds {$search: text} and returns it wrapped as {$text: {$search:
 * text}}, both as a document and as its database value.
 */
package t3.utils.sqlmongo;

import com.mongodb.BasicDBObject;

public class TextSearchCriteria extends ObjectExpr
{
    public TextSearchCriteria(String search)
    {
        put("$search", search);
    }

    @Override
    public BasicDBObject toBasicDBObject()
    {
        return new BasicDBObject("$text", super.toBasicDBObject());
    }

    @Override
    public Object toDbValue() {
        return toBasicDBObject();
    }
}
