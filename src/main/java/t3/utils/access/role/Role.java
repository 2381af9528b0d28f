/*
 * Models a named role in a database, with its type, owning user, direct and inherited privileges
 * and two lists of related roles. Roles are identified by name plus database through matches, and
 * the sub-role add, remove and lookup methods use that instead of object identity. copy and clone
 * build a deep copy: privileges are cloned and related roles are copied recursively, while the
 * user reference is shared.
 */
package t3.utils.access.role;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class Role implements Cloneable {
	public final static String ROLE_ICON = "/t3/utils/fc/roles/16x16/script_key.png";
	public final static String USER_ROLE_ICON = "/t3/utils/fc/roles/16x16/script_key_green_3t.png";
	public final static String BUILTIN_ROLE_ICON = "/t3/utils/fc/roles/16x16/script_key_yellow_3t.png";
	
	/**
	 * This is a back reference that User sets when the role is attached, and copies point to the
	 * same user rather than a copy of it.
	 */
	protected User user = null;
	protected String name;
	protected String database;
	protected RoleType type;
	protected List privileges;
	protected List inheritedPrivileges;
	protected List subRoles;
	protected List childRoles;

	public Role(String name, String database) {
		this.type = RoleType.UNKNOWN;
		this.privileges = new ArrayList();
		this.inheritedPrivileges = new ArrayList();
		this.subRoles = new ArrayList(0);
		this.childRoles = new ArrayList(0);
		this.name = name;
		this.database = database;
	}

	public Role() {
		this("", "");
	}

	public String getName() {
		return this.name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDatabase() {
		return this.database;
	}

	public void setDatabase(String database) {
		this.database = database;
	}

	public RoleType getType() {
		return this.type;
	}

	public void setType(RoleType type) {
		this.type = type;
	}

	public void setUser(User user) {
		this.user = user;
	}
	
	public User getUser() {
		return user;
	}

	public Role copy() {
		Role copy = new Role();
		this.copyTo(copy);
		return copy;
	}

	public void copyTo(Role copy) {
		try {
			copy.name = this.name;
			copy.database = this.database;
			copy.user = this.user;
			copy.type = this.type;
			// Each privilege is cloned so the copy's privileges can change without affecting this
			// role. If a clone throws, copying stops silently and the lists not yet reached keep
			// whatever the target already held.
			copy.privileges = new ArrayList(this.privileges.size());
			Iterator privilegeIterator = this.privileges.iterator();

			Privilege privilege;
			while (privilegeIterator.hasNext()) {
				privilege = (Privilege) privilegeIterator.next();
				copy.privileges.add(privilege.clone());
			}

			copy.inheritedPrivileges = new ArrayList(this.inheritedPrivileges.size());
			privilegeIterator = this.inheritedPrivileges.iterator();

			while (privilegeIterator.hasNext()) {
				privilege = (Privilege) privilegeIterator.next();
				copy.inheritedPrivileges.add(privilege.clone());
			}

			// Related roles are duplicated through their own copy, so the whole tree below this
			// role is copied.
			copy.childRoles = new ArrayList(this.childRoles.size());
			Iterator roleIterator = this.childRoles.iterator();

			Role role;
			while (roleIterator.hasNext()) {
				role = (Role) roleIterator.next();
				copy.childRoles.add(role.copy());
			}

			copy.subRoles = new ArrayList(this.subRoles.size());
			roleIterator = this.subRoles.iterator();

			while (roleIterator.hasNext()) {
				role = (Role) roleIterator.next();
				copy.subRoles.add(role.copy());
			}
		} catch (CloneNotSupportedException ignored) {
		}

	}

	public List getPrivileges() {
		return this.privileges;
	}

	public List getSubRoles() {
		return this.subRoles;
	}

	/**
	 * Adds each given role unless one with the same name and database is already present.
	 * Duplicates inside the argument list are skipped too, since each add is seen by the next
	 * hasSubRole check.
	 */
	public void addSubRoles(List subRoles) {
		Iterator iterator = subRoles.iterator();

		while (iterator.hasNext()) {
			Role subRole = (Role) iterator.next();
			if (!this.hasSubRole(subRole)) {
				this.subRoles.add(subRole);
			}
		}

	}

	public void removeSubRoles(List subRoles) {
		Iterator iterator = subRoles.iterator();

		while (iterator.hasNext()) {
			Role subRole = (Role) iterator.next();

			// Removes only the first matching entry for each given role, then moves on to the next
			// argument.
			for (int i = 0; i < this.subRoles.size(); ++i) {
				if (((Role) this.subRoles.get(i)).matches(subRole)) {
					this.subRoles.remove(i);
					break;
				}
			}
		}

	}

	public boolean hasSubRole(Role subRole) {
		Iterator iterator = this.subRoles.iterator();

		Role r;
		// Scans until a held role matches, and returns false for an empty list or no match.
		do {
			if (!iterator.hasNext()) {
				return false;
			}

			r = (Role) iterator.next();
		} while (!r.matches(subRole));

		return true;
	}

	public List getChildRoles() {
		return this.childRoles;
	}

	public List getInheritedPrivileges() {
		return this.inheritedPrivileges;
	}

	public boolean matches(Role other) {
		// Null never matches; otherwise name and database must both be equal.
		return other == null ? false : this.name.equals(other.name) && this.database.equals(other.database);
	}

	public String getIconPath() {
		switch (this.type) {
		case BUILTIN:
			return BUILTIN_ROLE_ICON;
		case USER:
			return USER_ROLE_ICON;
		case UNKNOWN:
			return ROLE_ICON;
		default:
			return ROLE_ICON;
		}
	}

	@Override
	public Object clone() throws CloneNotSupportedException {
		return this.copy();
	}
}
