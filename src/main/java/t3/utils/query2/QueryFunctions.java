/*
 * Supplies a pair of functions, one for the query and one for its result.
 */
package t3.utils.query2;

import java.util.function.Function;

public interface QueryFunctions {
    Function getQueryFunction();

    Function getResultFunction();
}
