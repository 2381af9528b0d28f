package t3.sqlnosql.connman;

import java.util.List;
import java.util.UUID;

import t3.sqlnosql.ServerInfo;
import t3.utils.auth.Credentials;
import t3.utils.connman.ConnectionInfo;
import t3.utils.options.ConnectionOptions;

/**
 * An SQL connection as the SQL connection manager lists and opens it: a row of its table, made
 * from a stored ConnectionProfile. Its id is the profile's connectionUuid, its password is kept in
 * its Credentials.
 */
public class SqlConnection extends ConnectionInfo {
    private String serviceName;
    private String database;
    private ServerInfo serverInfo;
    private List attributes;
    private UUID clientUuid;
    private Credentials credentials;
    private ConnectionOptions options;

    public String getServiceName() {
        return serviceName;
    }

    public void setServiceName(String serviceName) {
        this.serviceName = serviceName;
    }

    public String getDatabase() {
        return database;
    }

    public void setDatabase(String database) {
        this.database = database;
    }

    public ServerInfo getServerInfo() {
        return serverInfo;
    }

    public void setServerInfo(ServerInfo serverInfo) {
        this.serverInfo = serverInfo;
    }

    public List getAttributes() {
        return attributes;
    }

    public void setAttributes(List attributes) {
        this.attributes = attributes;
    }

    public UUID getClientUuid() {
        return clientUuid;
    }

    public void setClientUuid(UUID clientUuid) {
        this.clientUuid = clientUuid;
    }

    public Credentials getCredentials() {
        return credentials;
    }

    public void setCredentials(Credentials credentials) {
        this.credentials = credentials;
    }

    public ConnectionOptions getOptions() {
        return options;
    }

    public void setOptions(ConnectionOptions options) {
        this.options = options;
    }

    /**
     * The profile's connectionUuid becomes this connection's id; there is no separate uuid field.
     */
    public void setConnectionUuid(UUID connectionUuid) {
        setId(connectionUuid);
    }

    /**
     * The kind of server, its host and port, and the database, e.g. "PostgreSQL localhost:5432/sales".
     */
    @Override
    public String getServerLabel(boolean allServers) {
        // With no ServerInfo set this throws a NullPointerException, and a null database shows as
        // "null". allServers does not change the label.
        return serverInfo.getKind().getLabel() + " " + serverInfo.getHost() + ":" + serverInfo.getPort() + "/" + database;
    }

    @Override
    public String getSecurityLabel() {
        // Only the user name shows. The password stays in the Credentials.
        return getUserName();
    }
}
