package t3.utils.shell.execution;

/**
 * A command the editor runs itself instead of the shell: "use <database>", which switches the
 * editor's database.
 */
public class InlineCommand extends ShellCommand {

	private final String database;

	public InlineCommand(final String command, final ShellRequest request, final int position, final String database) {
		// Never interpreted. The editor switches its database instead of sending the command to
		// the shell.
		super(command, request, position, false);
		// The name as CommandSplitter cut it: trimmed, with no trailing semicolon.
		this.database = database;
	}

	public String getDatabase() {
		return this.database;
	}

	@Override
	public String toString() {
		return "IntelliShellInlineCommand{" +
			"database='" + this.database + '\'' +
			"} " + super.toString();
	}
}
