package t3.utils.shell.execution;

/**
 * Hands an inline command to the result handler, which runs it.
 */
public class InlineExecutionContext extends ShellResultPart {

	private final InlineCommand command;

	public InlineExecutionContext(final InlineCommand command) {
		// There is no shell output and it is not interpreted. The handler runs the command itself.
		super("Inline", command, false, null);
		this.command = command;
	}

	public InlineCommand getCommand() {
		return this.command;
	}

	@Override
	public String toString() {
		return "IntelliShellInlineExecutionContext{" +
			"command=" + this.command +
			"} " + super.toString();
	}
}
