package t3.utils.shell.execution;

/**
 * One command of a request, as the shell gets it, at its 1-based position among the request's
 * commands. Interpreted means the shell must run it, e.g. because it declares or assigns.
 */
public class ShellCommand {

	private final String command;

	private final ShellRequest request;

	private final int position;

	private final boolean interpreted;

	/**
	 * This is 0 until set. It is set after construction, once all of a request's commands are
	 * known.
	 */
	private int commandCount;

	public ShellCommand(final String command, final ShellRequest request, final int position, final boolean interpreted) {
		this.command = command;
		this.request = request;
		this.position = position;
		this.interpreted = interpreted;
	}

	/**
	 * The whole request as its only command.
	 */
	public static ShellCommand fromRequest(final ShellRequest request) {
		// Not interpreted, position 1 of 1, with the request's whole executable text.
		final ShellCommand command = new ShellCommand(request.getExecutableCommand(), request, 1, false);
		command.setCommandCount(1);
		return command;
	}

	public ShellRequest getRequest() {
		return this.request;
	}

	public String getExecutableCommand() {
		return this.command;
	}

	public boolean isInterpreted() {
		return this.interpreted;
	}

	public void setCommandCount(final int commandCount) {
		this.commandCount = commandCount;
	}

	@Override
	public String toString() {
		// Shows the position as "<position> of <count>", e.g. "2 of 3".
		return "IntelliShellCommand{" +
			"command='" + this.command + '\'' +
			", position=" + this.position + " of " + this.commandCount +
			", interpreted=" + this.interpreted +
			'}';
	}
}
