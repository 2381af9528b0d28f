package t3.utils.shell.execution;

import java.time.Duration;

import t3.dataman.actions.shell.DataResult;

/**
 * One part of a command's result, of a type shown as its title (e.g. "Documents", "Text"). The
 * output is the shell's, or null when the command ran on the client.
 */
public abstract class ShellResultPart {

	private final String type;

	private final ShellCommand shellCommand;

	/**
	 * Kept apart from the command's own flag. An inline part always passes false here.
	 */
	private final boolean interpreted;

	private final DataResult output;

	/**
	 * Null until setDuration is called after the part is built. It is the only field that can
	 * change.
	 */
	private Duration duration;

	/**
	 * output is null for inline parts and for commands run on the client.
	 */
	public ShellResultPart(final String type, final ShellCommand shellCommand, final boolean interpreted, final DataResult output) {
		this.type = type;
		this.shellCommand = shellCommand;
		this.interpreted = interpreted;
		this.output = output;
	}

	public String getType() {
		return this.type;
	}

	public ShellCommand getShellCommand() {
		return this.shellCommand;
	}

	/**
	 * The shell's output the part comes from, or null.
	 */
	public DataResult getOutput() {
		return this.output;
	}

	/**
	 * How long the command took, when it was timed.
	 */
	public Duration getDuration() {
		return this.duration;
	}

	public void setDuration(final Duration duration) {
		this.duration = duration;
	}

	@Override
	public String toString() {
		return "IntelliShellResultPart{" +
			"type='" + this.type + '\'' +
			", shellCommand=" + this.shellCommand +
			", interpreted=" + this.interpreted +
			", output=" + this.output +
			", duration=" + this.duration +
			'}';
	}
}
