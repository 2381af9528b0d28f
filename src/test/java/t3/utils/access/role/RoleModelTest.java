/*
 * Tests the user and role model and the user cache: role lookups by name and database, the icon
 * chosen by role type, users grouped by role, databases grouped per role name, and that copies of
 * users and caches share no mutable state with their originals.
 */
package t3.utils.access.role;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

class RoleModelTest {

    /**
     * Adds the roles in argument order, which is the order the test expects describeRoles to print
     * them in.
     */
    private static User user(String name, String db, Role... roles) {
        User user = new User(name, db);
        for (Role role : roles) {
            user.addRole(role);
        }
        return user;
    }

    @Test
    void lookupsMatchByNameAndDatabase() {
        Role readShop = new Role("read", "shop");
        readShop.setType(RoleType.BUILTIN);
        User ann = user("ann", "admin", readShop, new Role("auditor", "admin"));
        User bob = user("bob", "shop", new Role("read", "crm"));
        UserCache cache = new UserCache();
        cache.addUser(ann);
        cache.addUser(bob);

        assertEquals("read@shop,auditor@admin", ann.describeRoles());
        // The empty database argument is expected to still find the shop role, while an explicit
        // database must match exactly, so crm finds nothing for ann.
        assertSame(readShop, ann.findRole("read", ""));
        assertNull(ann.findRole("read", "crm"));
        // A role typed BUILTIN gets the builtin icon; a role with no type set gets the plain one.
        assertEquals(Role.BUILTIN_ROLE_ICON, readShop.getIconPath());
        assertEquals(Role.ROLE_ICON, ann.findRole("auditor", "admin").getIconPath());
        assertSame(bob, cache.findUserByName("bob"));
        // Both users hold a role named read, though in different databases, so a lookup by name
        // returns both in the order they were added; the lookup by full role below also compares
        // the database and finds only bob.
        assertEquals(List.of(ann, bob), cache.findUsersByRoleName("read"));
        assertEquals(List.of(bob), cache.findUsersWithRole(new Role("read", "crm")));
        assertEquals(Map.of("read", Set.of("crm", "shop"), "auditor", Set.of("admin")), cache.getDatabasesByRoleName());
    }

    @Test
    void copiesAreIndependentOfTheirOriginals() {
        User ann = user("ann", "admin", new Role("read", "shop"));
        User copy = ann.copy();
        assertEquals("admin", copy.getDatabase());
        assertTrue(copy.matches(ann));
        copy.addRole(new Role("dbOwner", "shop"));
        assertEquals("read@shop", ann.describeRoles());

        UserCache cache = new UserCache();
        cache.addUser(ann);
        UserCache cacheCopy = new UserCache();
        // The copied cache gets its own users: adding bob and stripping ann's role in the copy
        // leaves the source cache at one user and ann's roles unchanged.
        cacheCopy.copyFrom(cache);
        cacheCopy.addUser(new User("bob", "shop"));
        cacheCopy.findUserByName("ann").removeRole(new Role("read", "shop"));
        assertEquals(1, cache.getUsers().size());
        assertEquals("read@shop", ann.describeRoles());
        assertEquals("admin", cacheCopy.findUserByName("ann").getDatabase());
    }
}
