/*
 * SQL OR as a logical $or expression, either empty or built from a collection of expressions.
 */
package t3.utils.sqlmongo;

import java.util.Collection;

public class OrCriteria extends LogicalExpr
{
    public OrCriteria() {
        super("$or");
    }
    
    public OrCriteria(Collection expressions) {
        super("$or", expressions);
    }
}
