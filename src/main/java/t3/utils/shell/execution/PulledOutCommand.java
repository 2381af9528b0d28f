/*
 * Base for commands whose query is built by a factory. They are never marked interpreted, and
 * createQuery calls the factory again on every call.
 */
package t3.utils.shell.execution;

import t3.utils.query.BaseQuery;

public abstract class PulledOutCommand extends ShellCommand {

	private final QueryCreatorFactory queryCreator;

	public PulledOutCommand(final QueryCreatorFactory queryCreator, final String command, final ShellRequest shellRequest, final int position) {
		super(command, shellRequest, position, false);
		this.queryCreator = queryCreator;
	}

	public BaseQuery createQuery() {
		return this.queryCreator.create();
	}

	@Override
	public String toString() {
		return "IntelliShellPulledOutCommand{" +
			"collectionQueryCreator=" + queryCreator +
			"} " + super.toString();
	}

}
