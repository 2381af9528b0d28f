/*
 * String literal with an explicit type label; subclasses such as Identifier report isIdentifier as
 * true.
 */
package t3.utils.sqlmongo;

public class ValueLiteral extends Literal {
    protected ValueLiteral(String value, String typeName) {
        super(value, typeName);
    }

    public boolean isIdentifier() {
        return false;
    }

}
