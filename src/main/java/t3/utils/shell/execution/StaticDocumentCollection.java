/*
 * A result part holding a list of documents, stored as given rather than copied.
 */
package t3.utils.shell.execution;

import java.util.List;

import t3.dataman.actions.shell.DataResult;
import t3.utils.ValueUtils;

public class StaticDocumentCollection extends ShellResultPart {

	private final List documents;

	/**
	 * The type label comes from ValueUtils.pluralize with the document count, so it varies with
	 * the list size.
	 */
	public StaticDocumentCollection(final List documents, final ShellCommand shellCommand, final boolean interpreted, DataResult output) {
		super(ValueUtils.pluralize("Document", documents.size()), shellCommand, interpreted, output);
		this.documents = documents;
	}

	/**
	 * Takes an explicit label instead, as the aggregation path does with "Aggregate", and ignores
	 * the list size.
	 */
	public StaticDocumentCollection(final List documents, final String type, final ShellCommand shellCommand, 
			final boolean interpreted, DataResult output) {
		super(type, shellCommand, interpreted, output);
		this.documents = documents;
	}
	
	public List getDocuments() {
		return this.documents;
	}

	@Override
	public String toString() {
		return "IntelliShellStaticDocumentCollection{" +
			"documents=" + this.documents +
			"} " + super.toString();
	}
}
