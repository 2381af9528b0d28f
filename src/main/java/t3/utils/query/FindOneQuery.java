package t3.utils.query;

import java.util.List;
import java.util.stream.Collectors;

import t3.utils.connman.Connection;

/**
 * FindOneQuery represents a find one query.
 * <p>
 */
public class FindOneQuery extends FindQuery {
    public FindOneQuery(String databaseName, String collectionName) {
        super(databaseName, collectionName);
    }

    public FindOneQuery(Connection conn, String databaseName, String collectionName) {
        super(conn, databaseName, collectionName);
    }

    public FindOneQuery(String databaseName, String collectionName,
                        MethodCallChain methodCallChain) {
        super(databaseName, collectionName, methodCallChain);
    }

    /**
     * Append the method call to the chain.
     * <p>
     * The method should be a cursor-chaining method.
     * A limit(1) call is always kept as the last call of the chain.
     * </p>
     *
     * @param method
     * @return the query chain
     */
    @Override
    public QueryChain addCall(ShellMethodCall method) {
        // Only limit(1) is accepted, whether the argument is a number or not.
        if ("limit".equals(method.getName()) && !this.isLimitOne(method))
            throw new IllegalArgumentException("expected limit to be 1");
        // Removes the previous trailing limit(1) so it can be appended again after the new call.
        this.removeCall("limit");
        this.getCallChain().append(method);

        // Restores the invariant that limit(1) is the last call.
        if (!"limit".equals(method.getName())) {
            this.getCallChain().append(new ShellMethodCall("limit", 1));
        }
        this.validate();
        return this;
    }

    private boolean isLimitOne(ShellMethodCall limitCall) {
        final Number l = limitCall.castArgument(0, Number.class);
        return l != null && l.intValue() == 1;
    }

    @Override
    protected boolean isValid() {
        // Only valid if last call is 'limit(1)'
        List<ShellMethodCall> calls = this.streamSubsequentCalls().collect(Collectors.toList());
        if (calls.isEmpty())
            return false;
        // Checks the last of the calls after find, so a limit other than 1, or any call after the
        // limit, makes the chain invalid.
        ShellMethodCall lastCall = calls.get(calls.size()-1);
        return "limit".equals(lastCall.getName()) && this.isLimitOne(lastCall) && super.isValid();
    }
}
