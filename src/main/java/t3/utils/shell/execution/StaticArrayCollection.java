/*
 * A result part holding one array as a DocumentNode under the type label "Array". The interpreted
 * flag and source output are passed through unchanged.
 */
package t3.utils.shell.execution;

import t3.dataman.actions.shell.DataResult;
import t3.utils.document.DocumentNode;

public class StaticArrayCollection extends ShellResultPart {

	/**
	 * The text parser hands in a node whose name it has already cleared.
	 */
	private final DocumentNode arrayField;

	public StaticArrayCollection(final DocumentNode arrayNode, final ShellCommand shellCommand, final boolean interpreted,
			DataResult output) {
		super("Array", shellCommand, interpreted, output);
		this.arrayField = arrayNode;
	}

	public DocumentNode getArrayField() {
		return this.arrayField;
	}

	@Override
	public String toString() {
		return "IntelliShellStaticArrayCollection{" +
			"arrayField=" + this.arrayField +
			"} " + super.toString();
	}
}
