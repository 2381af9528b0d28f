package t3.utils.query;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.stream.Stream;

/**
 * Chain of method calls on a query, eg will handle a full shell command.
 * <p>
 */
public class MethodCallChain implements Iterable<ShellMethodCall> {

    /**
     * The ordered list drives iteration, equality and hashing. The by-name map is only a lookup
     * index.
     */
    private LinkedList<ShellMethodCall> calls;

    /**
     * When a name repeats, this map keeps the last call added, including prepended calls.
     * removeByName drops the name from it as well as every call of that name from the list.
     */
    private Map<String, ShellMethodCall> callsByName = new HashMap<>();

    public MethodCallChain(ShellMethodCall... methodCalls) {
        this.calls = new LinkedList<>(Arrays.asList(methodCalls));
        for (ShellMethodCall call : this.calls) {
            indexCall(call);
        }
    }

    public void append(ShellMethodCall call) {
        this.calls.add(call);
        indexCall(call);
    }

    public void prepend(ShellMethodCall call) {
        this.calls.addFirst(call);
        indexCall(call);
    }

    public void removeByName(String methodName) {
        this.calls.removeIf(checkCall -> (methodName.equals(checkCall.getName())));
        this.callsByName.remove(methodName);
    }

    private void indexCall(ShellMethodCall call) {
        this.callsByName.put(call.getName(), call);
    }

    @Override
    public Iterator<ShellMethodCall> iterator() {
        return this.calls.iterator();
    }

    public ShellMethodCall callAt(int position) {
        return this.calls.get(position);
    }

    public ShellMethodCall getByName(String name) {
        return this.callsByName.get(name);
    }

    public Stream<ShellMethodCall> stream() {
        return this.calls.stream();
    }

    public boolean isEmpty() {
        return this.calls.isEmpty();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        final MethodCallChain that = (MethodCallChain) o;

        return this.calls.equals(that.calls);
    }

    @Override
    public int hashCode() {
        return this.calls.hashCode();
    }

    @Override
    public String toString() {
        return "MethodCallChain{" +
               "methodCalls=" + calls +
               '}';
    }
}
