package t3.sync.config;

/**
 * What the sync view tells of a connection in its headers: its name and, shorter, its server.
 */
public class ConnectionInfo {
  private final String name;
  private final String server;

  public ConnectionInfo(String name, String server) {
    this.name = name;
    this.server = server;
  }

  public String getName() {
    return name;
  }

  public String toShortString() {
    return server;
  }
}
