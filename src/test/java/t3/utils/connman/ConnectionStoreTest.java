/*
 * Round-trips connections through the XML file store. The first test saves two connections and
 * checks the raw file's root element, version tag, entry element and that the password text is
 * absent. It then reads them back with a second store over the same file and checks every field,
 * the derived labels and the connection URI. The second test expects a truncated file to yield an
 * empty list, not an exception.
 */
package t3.utils.connman;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

import t3.utils.AppCore;

class ConnectionStoreTest {

    @Test
    void savedConnectionsComeBackInOrderWithTheirPasswordEncrypted() throws Exception {
        Path file = AppCore.resolveAppFile("store-test.xml");
        // Removes output from earlier runs, so only the two connections saved below can be read
        // back.
        Files.deleteIfExists(file);
        ConnectionStore store = new ConnectionStore(file);
        ConnectionInfo secured = new ConnectionInfo();
        secured.setName("Secured");
        secured.setServerAddresses(Arrays.asList("db1:27017", "db2:27018"));
        secured.setUserName("alice");
        secured.setPassword("s3cret!");
        secured.setAuthDatabase("sales");
        ConnectionInfo plain = new ConnectionInfo();
        plain.setName("Plain");
        plain.setServerAddresses(Arrays.asList("localhost:27017"));
        store.getConnections().addAll(Arrays.asList(secured, plain));
        store.save();

        String xml = new String(Files.readAllBytes(file), StandardCharsets.UTF_8);
        assertTrue(xml.startsWith("<connections>"));
        assertTrue(xml.contains("<VERSION>21</VERSION>") && xml.contains("<CI8_v2>"));
        // The password must not be stored as plain text, yet it is read back intact below.
        assertFalse(xml.contains("s3cret"));

        // A second store over the same file parses from disk, so these checks cover reading, not
        // the first store's in-memory list.
        List<ConnectionInfo> read = new ConnectionStore(file).getConnections();
        assertEquals(2, read.size());
        ConnectionInfo first = read.get(0);
        assertEquals(secured.getId(), first.getId());
        assertEquals("Secured", first.getName());
        assertEquals(Arrays.asList("db1:27017", "db2:27018"), first.getServerAddresses());
        assertEquals("alice", first.getUserName());
        assertEquals("s3cret!", first.getPassword());
        // Setting a password is expected to mark it as saved; the plain connection has none, so it
        // reports false and an empty password.
        assertTrue(first.isSavePassword());
        assertEquals("sales", first.getAuthSettings().getDatabase());
        assertEquals("alice@sales", first.getSecurityLabel());
        // The label shows the first address plus a count of the others: two addresses give
        // "db1:27017 (+1)".
        assertEquals("db1:27017 (+1)", first.getServerLabel(false));
        // The URI carries the user but no password, joins every host with commas, and passes the
        // auth database as authSource.
        assertEquals("mongodb://alice@db1:27017,db2:27018/?authSource=sales", MongoConnectionManagerWindow.toUri(first));
        assertEquals("Plain", read.get(1).getName());
        assertFalse(read.get(1).isSavePassword());
        assertEquals("", read.get(1).getPassword());
    }

    @Test
    void unreadableFileLeavesTheListEmpty() throws Exception {
        Path file = AppCore.resolveAppFile("store-broken.xml");
        // The root and entry elements are opened but never closed, so the file cannot be parsed.
        Files.write(file, "<connections><connection>".getBytes(StandardCharsets.UTF_8));
        assertTrue(new ConnectionStore(file).getConnections().isEmpty());
    }
}
