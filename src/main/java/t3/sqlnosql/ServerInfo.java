package t3.sqlnosql;

/**
 * Where an SQL server runs: its kind, host and port.
 */
public class ServerInfo {
    /**
     * By default a PostgreSQL server on localhost at 5432, the usual PostgreSQL port.
     */
    private Kind kind = Kind.POSTGRESQL;
    private String host = "localhost";
    private int port = 5432;

    public Kind getKind() {
        return kind;
    }

    public void setKind(Kind kind) {
        this.kind = kind;
    }

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    /**
     * The JDBC URL of the database on this server.
     */
    public String getUrl(String database) {
        return kind.urlPrefix + host + ":" + port + "/" + database;
    }

    /**
     * The kinds of server a connection can be made to, each with its JDBC driver on the class path.
     */
    public enum Kind {
        POSTGRESQL("PostgreSQL", "jdbc:postgresql://");

        private final String label;
        private final String urlPrefix;

        Kind(String label, String urlPrefix) {
            this.label = label;
            this.urlPrefix = urlPrefix;
        }

        public String getLabel() {
            return label;
        }
    }
}
