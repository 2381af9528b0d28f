package t3.utils.shell.execution;

import java.util.function.Function;

/**
 * Text from the shell editor to run, and where its result parts go. A raw request goes to the
 * shell as it is and comes back as its unparsed output.
 */
public class ShellRequest {

	private final String command;

	private final boolean raw;

	private final Function<Object, ?> resultHandler;

	public ShellRequest(final String command, final boolean raw, final Function<Object, ?> resultHandler) {
		this.command = command;
		this.raw = raw;
		this.resultHandler = resultHandler;
	}

	public String getCommand() {
		return this.command;
	}

	public boolean isRaw() {
		return this.raw;
	}

	/**
	 * The whole text, as the shell gets it when the request is raw.
	 */
	public String getExecutableCommand() {
		// Same text as getCommand(). split() parses getCommand() and cuts substrings from it at
		// the parser's indexes, so that text must stay what was parsed.
		return this.command;
	}

	/**
	 * Takes each result part; it must return null.
	 */
	public Function<Object, ?> getResultHandler() {
		return this.resultHandler;
	}

	@Override
	public String toString() {
		return "IntelliShellRequest{" +
			"command='" + this.command + '\'' +
			", raw=" + this.raw +
			'}';
	}
}
