/*
 * Holds the database and collection a query targets plus an ordered chain of shell-style method
 * calls. Every added call goes through validate, which subclasses tighten by overriding isValid,
 * so an invalid chain throws while it is being built. Equality and hashing cover the database, the
 * collection and the call chain.
 */
package t3.utils.query;

import java.util.stream.Stream;

public class QueryChain {

	private String databaseName;
	private final String collectionName;
	/**
	 * The chain passed to the constructor is not stored; its calls are appended one by one into
	 * this chain so that each one is validated.
	 */
	private final MethodCallChain methodCallChain = new MethodCallChain();

	public QueryChain(String databaseName, String collectionName) {
		this(databaseName, collectionName, new MethodCallChain());
	}

	public QueryChain(String databaseName, String collectionName, MethodCallChain methodCallChain) {
		this.databaseName = databaseName;
		this.collectionName = collectionName;
		for (ShellMethodCall each: methodCallChain) {
			addCall(each);
		}
	}
	
	public QueryChain addCallWithArgs(String callName, Object... args) {
		return addCall(new ShellMethodCall(callName, args));
	}
	
	public QueryChain addCall(ShellMethodCall call) {
		this.methodCallChain.append(call);
		validate();
		return this;
	}

	public ShellMethodCall getCall(String name) {
		return methodCallChain.getByName(name);
	}
	
	public void removeCall(String name) {
		methodCallChain.removeByName(name);
	}
	
	public Object getArgument(String callName, int index, Class type) {
		ShellMethodCall call = getCall(callName);
		if (call == null) {
			return null;
		}
		// Returns null when no call has that name; otherwise the call itself does the cast.
		return call.castArgument(index, type);
	}

	public String getDatabaseName() {
		return databaseName;
	}

	public void setDatabaseName(String name) {
		// The database name can be set only while it is null, and later calls are ignored.
		if (this.databaseName == null) {
			this.databaseName = name;
		}
	}

	public String getCollectionName() {
		return collectionName;
	}
	
	public ShellMethodCall getFirstCall() {
		if (isEmpty()) {
			return null;
		}
		return methodCallChain.callAt(0);
	}

	public boolean isEmpty() {
		return methodCallChain.isEmpty();
	}

	protected MethodCallChain getCallChain() {
		return methodCallChain;
	}

	public Stream<ShellMethodCall> streamSubsequentCalls() {
		// Skips the first call, the one that AggregateQuery.isValid checks for the name aggregate.
		return methodCallChain.stream().skip(1);
	}

	protected boolean isValid() {
		return true;
	}

	protected void validate() {
		if (!isValid()) {
			throw new RuntimeException("invalid state for " + this);
		}
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (o == null || getClass() != o.getClass()) {
			return false;
		}

		QueryChain that = (QueryChain) o;

		// A null database name equals only another null one; collectionName is dereferenced here
		// and in hashCode without a null check.
		if (databaseName != null ? !databaseName.equals(that.databaseName) : that.databaseName != null) {
			return false;
		}
		if (!collectionName.equals(that.collectionName)) {
			return false;
		}
		return methodCallChain.equals(that.methodCallChain);

	}

	@Override
	public int hashCode() {
		int result = databaseName != null ? databaseName.hashCode() : 0;
		result = 31 * result + collectionName.hashCode();
		result = 31 * result + methodCallChain.hashCode();
		return result;
	}

	@Override
	public String toString() {
		return "CollectionMethodCall{" + "databaseName='" + databaseName + '\'' + ", collectionName='" + collectionName
				+ '\'' + ", methodCallChain=" + methodCallChain + '}';
	}

}
