package t3.utils.connman;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.pmw.tinylog.Logger;

import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.XStreamException;
import com.thoughtworks.xstream.io.xml.XmlFriendlyNameCoder;
import com.thoughtworks.xstream.io.xml.XppDriver;

/**
 * The saved connections, in their order, kept in an XML file. Export and import of connections
 * use the same format.
 */
public class ConnectionStore {
    private final Path file;
    /**
     * The one list getConnections() hands out; it is never replaced, only cleared and refilled, so
     * holders such as LicenseChecker see every change.
     */
    private final List<ConnectionInfo> connections = new ArrayList<>();

    /**
     * Reads the file, if there is one yet.
     */
    public ConnectionStore(Path file) {
        this.file = file;
        reload();
    }

    /**
     * The live list: it changes with the store.
     */
    public List<ConnectionInfo> getConnections() {
        return connections;
    }

    public ConnectionInfo find(UUID id) {
        for (ConnectionInfo info : connections) {
            if (info.getId().equals(id)) {
                return info;
            }
        }
        return null;
    }

    /**
     * Reads the list again from the file; a file that cannot be read is logged and leaves the list
     * empty.
     */
    public void reload() {
        // Cleared first, so a missing or unreadable file leaves an empty list rather than the old
        // one.
        connections.clear();
        // A null file means there is no app directory; nothing is read.
        if (file == null || !Files.exists(file)) {
            return;
        }
        try {
            connections.addAll(read(file));
        } catch (IOException | XStreamException e) {
            Logger.error(e, "Could not read the connections from {0}", file);
        }
    }

    public void save() {
        if (file == null) {
            Logger.error("No app directory to save the connections in.");
            return;
        }
        try {
            write(file, connections);
        } catch (IOException | XStreamException e) {
            Logger.error(e, "Could not save the connections to {0}", file);
        }
    }

    @SuppressWarnings("unchecked")
    public static List<ConnectionInfo> read(Path file) throws IOException {
        try (Reader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
            // A root that is not a list throws ClassCastException here; the element type is not
            // checked.
            return (List<ConnectionInfo>) createXStream().fromXML(reader);
        }
    }

    public static void write(Path file, List<ConnectionInfo> connections) throws IOException {
        try (Writer writer = Files.newBufferedWriter(file, StandardCharsets.UTF_8)) {
            // Copied into an ArrayList so every file gets the same root, whatever list is passed
            // in.
            createXStream().toXML(new ArrayList<>(connections), writer);
        }
    }

    /**
     * A copy that shares nothing with the original, the id included.
     */
    static ConnectionInfo copyOf(ConnectionInfo info) {
        XStream xstream = createXStream();
        // A round trip through XML, so the copy holds no references into the original.
        return (ConnectionInfo) xstream.fromXML(xstream.toXML(info));
    }

    private static XStream createXStream() {
        // Element names are written as they are, "_" included.
        XStream xstream = new XStream(new XppDriver(new XmlFriendlyNameCoder("_-", "_")));
        // When reading, XStream rejects types that are not allowed; only classes under t3 are.
        xstream.allowTypesByWildcard(new String[] { "t3.**" });
        // These aliases and the converter fix the format the store, export and import share;
        // changing them stops older files from reading.
        xstream.alias("connections", List.class);
        xstream.alias("connection", ConnectionInfo.class);
        xstream.registerConverter(new MongoConnectionXmlConverter());
        return xstream;
    }
}
