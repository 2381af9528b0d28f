/*
 * Base node of the translated expression tree. Each node holds one final value reference and
 * renders itself for MongoDB through toDbValue, which also drives equality, hashing and the
 * serialized toString.
 */
package t3.utils.sqlmongo;

import java.util.Objects;

import t3.utils.query.format.serializer.Serializers;
import t3.utils.query.format.serializer.ValueSerializer;

public abstract class Expression {
    private static final ValueSerializer SERIALIZER = Serializers.getDefault();

    private final Object value;

    public Expression(Object value) {
        this.value = value;
    }

    public Object getValue() {
        return value;
    }

    public abstract Object toDbValue();

    @Override
    public final boolean equals(Object obj) {
        if (obj == null) return false;
        if (obj == this) return true;
        // The classes must match exactly, so a subclass instance never equals its parent even when
        // both have the same database value.
        if (obj.getClass() != getClass()) return false;

        return Objects.equals(getKey(), ((Expression) obj).getKey());
    }

    protected Object getKey() {
        return toDbValue();
    }

    @Override
    public int hashCode() {
        Object key = getKey();
        return key != null?key.hashCode():0;
    }

    @Override
    public String toString() {
        return SERIALIZER.serialize(toDbValue());
    }
}
