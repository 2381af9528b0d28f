/*
 * Wraps a command's whole, unparsed shell output as one result part labelled "Shell Output",
 * always marked interpreted.
 */
package t3.utils.shell.execution;

import t3.dataman.actions.shell.DataResult;

public class RawShellOutput extends ShellResultPart {

	public RawShellOutput(final DataResult shellOutput, final ShellCommand shellCommand) {
		super("Shell Output", shellCommand, true, shellOutput);
	}

	@Override
	public String toString() {
		return "IntelliShellRawShellOutput{" +
			"} " + super.toString();
	}
}
