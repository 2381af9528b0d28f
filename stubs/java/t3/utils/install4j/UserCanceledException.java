/*
 * Part of the stand-in for the install4j runtime (see Install4jHelper): the person cancelled an
 * update check. The stand-in asks nothing, so it never throws it.
 */
package t3.utils.install4j;

public class UserCanceledException extends Exception {
}
