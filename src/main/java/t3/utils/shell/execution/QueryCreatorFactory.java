package t3.utils.shell.execution;

import t3.utils.query.BaseQuery;

/**
 * Builds the query of a command run on the client, anew on each call.
 */
public interface QueryCreatorFactory {

	/**
	 * CommandSplitter's lambdas capture the collection name and the parsed arguments.
	 */
	BaseQuery create();
}
