/*
 * Holds a saved connection in the form XStream writes and reads, with each field stored under the
 * element name given by its alias. A profile is either built blank or copied from a live
 * SqlConnection, and toConnection() turns it back into a new SqlConnection, so the two types
 * convert each way. The active flag is kept in the profile only and is never passed to the
 * connection.
 */
package t3.sqlnosql.connman;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamOmitField;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import t3.sqlnosql.ServerInfo;
import t3.utils.auth.Credentials;
import t3.utils.options.ConnectionOptions;

public class ConnectionProfile implements ProfileConvertible {

    /**
     * Stays null in a blank profile; only a profile copied from a connection carries an id.
     */
    @XStreamAlias(value="WP")
    private UUID connectionUuid;
    @XStreamAlias(value="Yt")
    private String name;
    @XStreamAlias(value="userName")
    private String userName;

    /**
     * Starts a blank profile with empty strings rather than null for the text fields, new
     * credential and option objects, an empty attribute list and no server info.
     */
    public ConnectionProfile() {
        this.connectionUuid = null;
        this.name = "";
        this.userName = "";
        this.credentials = new Credentials();
        this.active = false;
        this.options = new ConnectionOptions();
        // Each blank profile draws its own random client UUID here.
        this.clientUuid = UUID.randomUUID();
        this.attributes = Collections.emptyList();
        this.database = "";
        this.serviceName = "";
    }

    /**
     * The profile to store for a connection, the reverse of toConnection(): every field but active is
     * taken over, the objects shared. The attributes are copied into a list of their own, since
     * XStream cannot write the immutable empty list on Java 17.
     */
    public ConnectionProfile(SqlConnection connection) {
        this.connectionUuid = connection.getId();
        this.name = connection.getName();
        this.userName = connection.getUserName();
        this.credentials = connection.getCredentials();
        this.options = connection.getOptions();
        this.clientUuid = connection.getClientUuid();
        this.attributes = new ArrayList(connection.getAttributes());
        this.serverInfo = connection.getServerInfo();
        this.database = connection.getDatabase();
        this.serviceName = connection.getServiceName();
    }

    @Override
    public SqlConnection toConnection() {
        SqlConnection connection = new SqlConnection();
        connection.setServiceName(this.serviceName);
        connection.setDatabase(this.database);
        connection.setServerInfo(this.serverInfo);
        connection.setAttributes(this.attributes);
        connection.setClientUuid(this.clientUuid);
        connection.setCredentials(this.credentials);
        connection.setUserName(this.userName);
        connection.setName(this.name);
        connection.setConnectionUuid(this.connectionUuid);
        connection.setOptions(this.options);
        return connection;
    }

    @XStreamAlias(value="Yu")
    private Credentials credentials;
    @XStreamAlias(value="Yv")
    private boolean active;
    @XStreamAlias(value="Yw")
    private ConnectionOptions options;
    @XStreamAlias(value="Yx")
    private UUID clientUuid;
    @XStreamAlias(value="Yy")
    private List attributes;
    @XStreamAlias(value="NK")
    private ServerInfo serverInfo;
    @XStreamAlias(value="database")
    private String database;
    @XStreamAlias(value="serviceName")
    private String serviceName;
    @XStreamOmitField
    @XStreamAlias(value="Oj")
    private int unused;
}
