/*
 * Builds a Mongo $and object whose operands LogicalExpr checks and flattens.
 */
package t3.utils.sqlmongo;

import java.util.Collection;

public class AndExpr extends LogicalExpr {
    public AndExpr(Collection expressions) {
        super("$and", expressions);
    }

    public AndExpr(ExpressionList expressionList) {
        this((Collection) expressionList.getValue());
    }
}
