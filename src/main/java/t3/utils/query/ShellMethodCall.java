package t3.utils.query;

import java.util.Arrays;
import java.util.List;

import org.pmw.tinylog.Logger;

import t3.utils.ValueUtils;

/**
 * A method call in the context of the Mongo shell.
 * <p>
 */
public class ShellMethodCall {

    /**
     * The method name
     */
    private final String name;

    /**
     * The method arguments.
     */
    private final List arguments;

    public ShellMethodCall(String name, Object... arguments) {
        this.name = name;
        // Arrays.asList gives a fixed-size list, so the argument count never changes after
        // construction.
        this.arguments = Arrays.asList(arguments);
    }

    public String getName() {
        return this.name;
    }

    public int argumentCount() {
        return arguments.size();
    }

    public Object getArgument(int index) {
        return arguments.get(index);
    }

    /**
     * Cast the argument at the given index to the given class.
     * Returns the default value if there is no such argument and null if the cast fails.
     * @param index
     * @param clazz
     * @param defaultValue
     * @return
     */
    public <T> T castArgument(int index, Class<T> clazz, T defaultValue) {
        // An out-of-range index returns the default value. A type mismatch returns null, even when
        // a default is supplied.
        if (index < 0 || index >= this.arguments.size()) {
            return defaultValue;
        }
        try {
            return clazz.cast(this.getArgument(index));
        } catch (ClassCastException e) {
            Logger.debug(e);
        }
        return null;
    }

    public <T> T castArgument(int index, Class<T> clazz) {
        return castArgument(index, clazz, null);
    }

    public String getString(int index) {
        // Out of range returns null. In range, the argument is converted by ValueUtils.asString,
        // not cast.
        if (index < 0 || index >= this.arguments.size()) {
            return null;
        }
        return ValueUtils.asString(getArgument(index));
    }

    /**
     * Get the method argument value as a number.
     * @param index
     * @return
     */
    public Number getNumber(final int index) {
        // Goes through the string form, so a numeric string argument is also accepted as a number.
        final String value = getString(index);
        return ValueUtils.toNumber(value);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        final ShellMethodCall that = (ShellMethodCall) o;

        if (!this.name.equals(that.name)) return false;
        return this.arguments.equals(that.arguments);

    }

    @Override
    public int hashCode() {
        int result = this.name.hashCode();
        result = 31 * result + this.arguments.hashCode();
        return result;
    }

    @Override
    public String toString() {
        return "ShellMethodCall{" +
               "name='" + name + '\'' +
               ", arguments=" + arguments +
               '}';
    }
}
