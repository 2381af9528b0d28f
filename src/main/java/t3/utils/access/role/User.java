/*
 * Represents a database user with a display name, custom data, the roles granted to it and the
 * roles it owns. Granted roles are kept unique by name and database through Role.matches. addRole
 * stores the given object and addRoles stores copies, and both point the stored role back at this
 * user.
 */
package t3.utils.access.role;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import t3.utils.document.CustomDocument;

public class User {
	public static final String USER_ICON = "/t3/utils/fc/users/16x16/user_green.png";
	
	protected String name;
	protected String displayName;
	protected String database;
	protected List roles;
	protected List ownedRoles;
	protected CustomDocument customData;

	public User() {
		this("", "");
	}

	public User(String name) {
		this(name, "");
	}

	public User(String name, String database) {
		this.roles = new ArrayList();
		this.ownedRoles = new ArrayList();
		this.customData = new CustomDocument();
		this.name = name;
		this.database = database;
	}

	public String getName() {
		// A null name reads as empty here, but matches reads the field directly and does not get
		// this default.
		return this.name == null ? "" : this.name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public List getRoles() {
		return this.roles;
	}

	public void addRole(Role role) {
		if (!this.hasRole(role)) {
			this.roles.add(role);
			role.setUser(this);
		}

	}

	/**
	 * Copies are stored instead of the given roles, so the caller's Role objects keep their own
	 * user reference.
	 */
	public void addRoles(List roles) {
		Iterator iterator = roles.iterator();

		while (iterator.hasNext()) {
			Role role = (Role) iterator.next();
			if (!this.hasRole(role)) {
				Role copy = role.copy();
				this.roles.add(copy);
				copy.setUser(this);
			}
		}

	}

	public boolean hasRole(Role r) {
		Iterator iterator = this.roles.iterator();

		Role held;
		do {
			if (!iterator.hasNext()) {
				return false;
			}

			held = (Role) iterator.next();
		} while (!held.matches(r));

		return true;
	}

	public void removeRole(Role role) {
		int len = this.roles.size();

		// Only the first matching role is removed; len is read before the loop, but the loop exits
		// right after that single removal, so the shrunken list is never indexed past its end.
		for (int i = 0; i < len; ++i) {
			if (((Role) this.roles.get(i)).matches(role)) {
				this.roles.remove(i);
				break;
			}
		}

	}

	public void removeRoles(List roles) {
		Iterator iterator = roles.iterator();

		while (iterator.hasNext()) {
			Role role = (Role) iterator.next();
			this.removeRole(role);
		}

	}

	public String describeRoles() {
		StringBuilder strb = new StringBuilder();
		boolean first = true;

		Role role;
		// Builds name@database entries joined by commas: roles read on admin and dbAdmin on test
		// give read@admin,dbAdmin@test. The database is appended by the loop's update step after
		// each body.
		for (Iterator iterator = this.roles.iterator(); iterator.hasNext(); strb.append(role.getDatabase())) {
			role = (Role) iterator.next();
			if (first) {
				first = false;
			} else {
				strb.append(',');
			}

			strb.append(role.getName());
			strb.append('@');
		}

		return strb.toString();
	}

	public Role findRole(String name, String database) {
		Iterator iterator = this.roles.iterator();

		while (iterator.hasNext()) {
			Role r = (Role) iterator.next();
			boolean match = r.getName().equals(name);
			// An empty database matches a role of that name in any database and returns the first
			// one in list order; a null database throws here.
			if (!database.isEmpty()) {
				match &= r.getDatabase().equals(database);
			}

			if (match) {
				return r;
			}
		}

		return null;
	}

	public List getOwnedRoles() {
		return this.ownedRoles;
	}

	public void addOwnedRole(Role ownedRole) {
		// Unlike addRole there is no duplicate check, so the same role can be owned twice.
		ownedRole.setUser(this);
		this.ownedRoles.add(ownedRole);
	}

	public String getDisplayName() {
		return this.displayName;
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

	public CustomDocument getCustomData() {
		return this.customData;
	}

	public void setCustomData(CustomDocument customData) {
		this.customData = customData;
	}

	/**
	 * Roles and owned roles are deep copied, but their user still points to the other user.
	 * customData is shared.
	 */
	public void copyFrom(User other) {
		this.name = other.name;
		this.database = other.database;
		this.displayName = other.displayName;
		this.roles.clear();
		Iterator roleIterator = other.getRoles().iterator();

		while (roleIterator.hasNext()) {
			Role role = (Role) roleIterator.next();
			this.roles.add(role.copy());
		}

		this.ownedRoles.clear();
		Iterator ownedRoleIterator = other.getOwnedRoles().iterator();

		while (ownedRoleIterator.hasNext()) {
			Role role = (Role) ownedRoleIterator.next();
			this.ownedRoles.add(role.copy());
		}

		this.customData = other.customData;
	}

	public User copy() {
		User copy = new User();
		copy.copyFrom(this);
		return copy;
	}

	public String getDatabase() {
		return this.database;
	}

	public void setDatabase(String database) {
		this.database = database;
	}

	public boolean matches(User other) {
		return this.name.equals(other.name) && this.database.equals(other.database);
	}

	@Override
	public Object clone() throws CloneNotSupportedException {
		return this.copy();
	}
}
