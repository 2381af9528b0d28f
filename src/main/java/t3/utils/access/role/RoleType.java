package t3.utils.access.role;

/**
 * Where a role comes from: built into the server, defined by a user, or not known.
 */
public enum RoleType {
	/**
	 * UNKNOWN is for a role whose source cannot be told.
	 */
	BUILTIN, USER, UNKNOWN
}
