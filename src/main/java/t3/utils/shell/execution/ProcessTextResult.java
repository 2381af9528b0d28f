/*
 * A result part holding one block of text under the type label "Text". It is always marked
 * interpreted and keeps the DataResult it came from.
 */
package t3.utils.shell.execution;

import t3.dataman.actions.shell.DataResult;

public class ProcessTextResult extends ShellResultPart {

	private final String text;

	public ProcessTextResult(final String text, final ShellCommand shellCommand, DataResult result) {
		super("Text", shellCommand, true, result);
		this.text = text;
	}

	public String getText() {
		return text;
	}

	@Override
	public String toString() {
		return "IntelliShellProcessText{" +
			"processText='" + text + '\'' +
			"} " + super.toString();
	}
}
