/*
 * Wraps a java Function object as a literal value.
 */
package t3.utils.sqlmongo;

import java.util.function.Function;

public class FunctionExpression extends LiteralExpr {
    public FunctionExpression(Function function) {
        super(function);
    }

}
