/*
 * Holds a list of users and answers lookups over them: a user by exact name, the users granted a
 * role, and for each role name the sorted set of databases it is granted on. Each lookup scans the
 * list in order, with no index.
 */
package t3.utils.access.role;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.SortedMap;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;

public class UserCache {
	protected List users;

	public UserCache() {
		this.users = new ArrayList();
	}

	public void copyFrom(UserCache that) {
		// Users are copied like their roles, so changes to the copy don't show in the other cache.
		this.users = new ArrayList();
		Iterator userIterator = that.users.iterator();

		while (userIterator.hasNext()) {
			this.users.add(((User) userIterator.next()).copy());
		}
	}

	public void addUser(User user) {
		this.users.add(user);
	}

	public List getUsers() {
		return this.users;
	}

	public List findUsersWithRole(Role role) {
		// A null role or an empty role name returns the live users list itself, not a copy.
		// Otherwise a role with an empty database matches that name in any database through
		// User.findRole.
		if (role != null && !role.getName().isEmpty()) {
			List res = new ArrayList();
			Iterator userIterator = this.users.iterator();

			while (true) {
				while (userIterator.hasNext()) {
					User user = (User) userIterator.next();
					if (user.findRole(role.getName(), role.getDatabase()) != null) {
						res.add(user);
					}
				}

				return res;
			}
		} else {
			return this.users;
		}
	}

	public User findUserByName(String name) {
		Iterator userIterator = this.users.iterator();

		User user;
		do {
			if (!userIterator.hasNext()) {
				return null;
			}

			user = (User) userIterator.next();
		} while (!Objects.equals(user.getName(), name));

		return user;
	}

	public List findUsersByRoleName(String name) {
		return this.findUsersWithRole(new Role(name, ""));
	}

	public boolean removeUser(User user) {
		// Removal relies on List.remove, and User does not override equals, so this removes by
		// identity.
		return this.users.remove(user);
	}

	public SortedMap getDatabasesByRoleName() {
		// TreeMap and TreeSet keep role and database names sorted, and a database granted through
		// several users appears only once.
		SortedMap dbNamesByRoleName = new TreeMap();
		Iterator userIterator = this.users.iterator();

		while (userIterator.hasNext()) {
			User user = (User) userIterator.next();
			Iterator roleIterator = user.getRoles().iterator();

			while (roleIterator.hasNext()) {
				Role role = (Role) roleIterator.next();
				SortedSet dbNames = (SortedSet) dbNamesByRoleName.get(role.getName());
				if (dbNames == null) {
					dbNames = new TreeSet();
					dbNamesByRoleName.put(role.getName(), dbNames);
				}

				dbNames.add(role.getDatabase());
			}
		}

		return dbNamesByRoleName;
	}
}
