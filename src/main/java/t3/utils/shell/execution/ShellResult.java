/*
 * Holds the outcome of one shell run: the executor's output, whether every command was
 * interpreted, an ordered list of result parts and optional process text. Every constructor copies
 * the given parts into its own LinkedList. getParts hands out that list itself, so changes made
 * through it or through prependParts show up in groupPartsByType.
 */
package t3.utils.shell.execution;

import com.google.common.collect.ImmutableMultimap;
import com.google.common.collect.Multimap;

import java.util.Collection;
import java.util.LinkedList;
import java.util.List;

import t3.dataman.actions.shell.DataResult;

public class ShellResult {

	private final DataResult shellOutput;

	private final boolean allCommandsInterpreted;

	private final List parts;

	private final String processText;

	/**
	 * Starts with no parts and null process text.
	 */
	public ShellResult(final DataResult output, final boolean allCommandsInterpreted) {
		this(output, allCommandsInterpreted, new LinkedList<>());
	}

	public ShellResult(final DataResult shellOutput, final boolean allCommandsInterpreted, final List parts) {
		this(shellOutput, allCommandsInterpreted, new LinkedList<>(parts), null);
	}

	public ShellResult(final DataResult shellOutput, final boolean allCommandsInterpreted, final List parts, final String processText) {
		this.shellOutput = shellOutput;
		this.allCommandsInterpreted = allCommandsInterpreted;
		this.parts = new LinkedList<>(parts);
		this.processText = processText;
	}

	public DataResult getShellOutput() {
		return this.shellOutput;
	}

	public boolean isAllCommandsInterpreted() {
		return this.allCommandsInterpreted;
	}

	public List getParts() {
		return this.parts;
	}

	public Multimap groupPartsByType() {
		final ImmutableMultimap.Builder partsPerClassBuilder = ImmutableMultimap.builder();
		// Every part must be a ShellResultPart or the cast fails. Parts are keyed by runtime
		// class: two ProcessTextResult parts and one RawShellOutput give two keys, with values
		// kept in list order.
		for (final ShellResultPart part: (List<ShellResultPart>) getParts()) {
			partsPerClassBuilder.put(part.getClass(), part);
		}
		return partsPerClassBuilder.build();
	}

	public String getProcessText() {
		return this.processText;
	}

	public boolean prependParts(final Collection parts) {
		// The given parts keep their order ahead of the existing ones. Returns false only when the
		// given collection is empty.
		return this.parts.addAll(0, parts);
	}

	@Override
	public String toString() {
		return "IntelliShellResult{" +
			"shellOutput=" + this.shellOutput +
			", allCommandsWereInterpretedInShell=" + this.allCommandsInterpreted +
			", parts=" + this.parts +
			", processText='" + this.processText + '\'' +
			'}';
	}
}
