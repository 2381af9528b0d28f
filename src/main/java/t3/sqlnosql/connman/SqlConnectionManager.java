/*
 * Keeps the SQL connections in one list that is loaded once in the constructor and written back
 * whole by save. On disk each SqlConnection is wrapped in a ConnectionProfile, and on load each
 * profile is converted back with toConnection. Both directions use a fresh XStream from
 * createXStream, so the aliases and allowed types match. copyOf sends a connection through that
 * same XML to get a separate copy. openConnection and close open and release the JDBC connection
 * that a Connection carries as its client.
 */
package t3.sqlnosql.connman;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.UUID;

import org.eclipse.jface.window.Window;
import org.pmw.tinylog.Logger;

import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.XStreamException;

import t3.sqlnosql.ServerInfo;
import t3.utils.auth.Credentials;
import t3.utils.connman.Connection;
import t3.utils.connman.ConnectionInfo;
import t3.utils.connman.ConnectionManagerBase;
import t3.utils.connman.ConnectionManagerWindow;
import t3.utils.connman.LicenseChecker;
import t3.utils.connman.ProfileSource;
import t3.utils.crypto.EncryptedValue;
import t3.utils.options.ConnectionOptions;

/**
 * The ProfileSource of the SQL connection manager window: keeps the SQL connections as
 * ConnectionProfiles in an XML file, saving after each change, and opens a JDBC connection to a
 * connection's server. The Connection it gives holds a java.sql.Connection.
 */
public class SqlConnectionManager extends ConnectionManagerBase implements ProfileSource {
    /**
     * How long a connect waits for the server to accept it, in seconds.
     */
    private static final int CONNECT_TIMEOUT_SECONDS = 5;

    /**
     * May be null, in which case nothing is loaded and save only logs an error.
     */
    private final Path file;
    /**
     * getConnections hands out this very list, so it is changed in place and never replaced.
     */
    private final List<ConnectionInfo> connections = new ArrayList<>();
    private final LicenseChecker licenseChecker = new LicenseChecker(connections);

    /**
     * Reads the file, if there is one yet; a file that cannot be read is logged and leaves the list
     * empty.
     */
    public SqlConnectionManager(Path file) {
        this.file = file;
        // A missing file means no connections have been saved yet, so the list stays empty without
        // an error.
        if (file == null || !Files.exists(file)) {
            return;
        }
        try (Reader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
            // The root element is a List through the "profiles" alias, and each element converts
            // itself to its connection.
            for (Object profile : (List<?>) createXStream().fromXML(reader)) {
                connections.add(((ProfileConvertible) profile).toConnection());
            }
        } catch (IOException | XStreamException e) {
            // Read and parse failures are logged, not thrown.
            Logger.error(e, "Could not read the SQL connections from {0}", file);
        }
    }

    /**
     * The window is told the list now and after each change.
     */
    public void setWindow(ConnectionManagerWindow window) {
        // The window field belongs to the base class, and openEditDialog takes its shell from it,
        // so this must be set before any edit.
        this.window = window;
        window.setConnectionsKeepSelection(connections);
    }

    /**
     * The live list: it changes with the source.
     */
    @Override
    public List<ConnectionInfo> getConnections() {
        return connections;
    }

    @Override
    public LicenseChecker getLicenseChecker() {
        return licenseChecker;
    }

    @Override
    public void save() {
        if (file == null) {
            Logger.error("No app directory to save the SQL connections in.");
            return;
        }
        // The writer's default options create the file or truncate an existing one, so the file
        // always holds the full current list.
        try (Writer writer = Files.newBufferedWriter(file, StandardCharsets.UTF_8)) {
            // Writes the same "profiles"/"profile" shape that the constructor reads.
            createXStream().toXML(toProfiles(connections), writer);
        } catch (IOException | XStreamException e) {
            Logger.error(e, "Could not save the SQL connections to {0}", file);
        }
    }

    @Override
    protected ConnectionInfo newConnection() {
        // Starting from an empty profile gives a new connection the same defaults as a loaded one.
        SqlConnection connection = new ConnectionProfile().toConnection();
        connection.setConnectionUuid(UUID.randomUUID());
        connection.setName("New Connection");
        // openConnection builds its URL from the ServerInfo, so a new connection needs one from
        // the start.
        connection.setServerInfo(new ServerInfo());
        return connection;
    }

    @Override
    protected boolean openEditDialog(ConnectionInfo info, boolean isNew) {
        // True only when the dialog is closed with OK, and isNew only picks the title.
        return new ProfileEditDialog(window.getShell(), (SqlConnection) info, isNew ? "New SQL Connection" : "Edit SQL Connection").open() == Window.OK;
    }

    @Override
    protected ConnectionInfo copyOf(ConnectionInfo original) {
        XStream xstream = createXStream();
        // Writing to XML and reading it back gives an object graph shared with nothing in the
        // original.
        return ((ConnectionProfile) xstream.fromXML(xstream.toXML(new ConnectionProfile((SqlConnection) original)))).toConnection();
    }

    @Override
    public void close(Connection connection) {
        // A null connection is ignored.
        if (connection != null) {
            try {
                ((java.sql.Connection) connection.getClient()).close();
            } catch (SQLException e) {
                // A failed close is only logged as a warning.
                Logger.warn(e, "Could not close the connection to {0}", connection.getInfo().getServerLabel(true));
            }
        }
    }

    /**
     * A JDBC connection to the connection's database, logged in as its user.
     */
    @Override
    protected Connection openConnection(ConnectionInfo info) throws SQLException {
        SqlConnection connection = (SqlConnection) info;
        Properties properties = new Properties();
        // Properties rejects null values, so the user name and password must be set, or a
        // NullPointerException follows.
        properties.setProperty("user", connection.getUserName());
        properties.setProperty("password", connection.getCredentials().getPassword());
        properties.setProperty("connectTimeout", String.valueOf(CONNECT_TIMEOUT_SECONDS));
        // DriverManager picks the driver from the URL, and a failure to connect reaches the caller
        // as SQLException.
        return new Connection(connection, DriverManager.getConnection(connection.getServerInfo().getUrl(connection.getDatabase()), properties));
    }

    private static List<ConnectionProfile> toProfiles(List<ConnectionInfo> connections) {
        List<ConnectionProfile> profiles = new ArrayList<>();
        for (ConnectionInfo connection : connections) {
            profiles.add(new ConnectionProfile((SqlConnection) connection));
        }
        return profiles;
    }

    /**
     * Only the listed classes may be read back, and XStream rejects any other type found in the
     * XML with an XStreamException.
     */
    private static XStream createXStream() {
        XStream xstream = new XStream();
        xstream.processAnnotations(ConnectionProfile.class);
        xstream.allowTypes(new Class[] { ConnectionProfile.class, ServerInfo.class, ServerInfo.Kind.class,
                Credentials.class, EncryptedValue.class, ConnectionOptions.class });
        xstream.alias("profiles", List.class);
        xstream.alias("profile", ConnectionProfile.class);
        return xstream;
    }
}
