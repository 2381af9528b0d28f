/*
 * Single shared literal for SQL NULL; fromValue(null) returns this instance.
 */
package t3.utils.sqlmongo;

public class NullLiteral extends Literal {
    public static final NullLiteral NULL_INSTANCE = new NullLiteral();

    protected NullLiteral() {
        super(null, "NULL");
    }

}
