package t3.utils.shell.execution;

/**
 * An aggregate run through the driver instead of the shell.
 */
public class AggregateCommand extends PulledOutCommand {

	/**
	 * queryCreator builds a new AggregateQuery on each create() call.
	 */
	public AggregateCommand(final QueryCreatorFactory queryCreator, final String command, final ShellRequest shellRequest, final int position) {
		super(queryCreator, command, shellRequest, position);
	}
}
