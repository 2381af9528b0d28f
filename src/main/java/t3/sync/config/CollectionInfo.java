package t3.sync.config;

import t3.utils.connman.ConnectionInfo;

/**
 * One side of a comparison: a collection on a connection, and the filter and projection its
 * documents are read with (JSON text; blank for none).
 */
public class CollectionInfo {
  /**
   * All fields are final, so a changed filter or projection needs a new instance.
   */
  private final ConnectionInfo connectionInfo;
  /**
   * The database is named apart from the connection, so one connection can serve both sides with
   * different databases.
   */
  private final String databaseName;
  private final String collectionName;
  private final String filter;
  private final String projection;

  public CollectionInfo(ConnectionInfo connectionInfo, String databaseName, String collectionName,
      String filter, String projection) {
    this.connectionInfo = connectionInfo;
    this.databaseName = databaseName;
    this.collectionName = collectionName;
    this.filter = filter;
    this.projection = projection;
  }

  public ConnectionInfo getConnectionInfo() {
    return connectionInfo;
  }

  public String getDatabaseName() {
    return databaseName;
  }

  public String getCollectionName() {
    return collectionName;
  }

  public String getFilter() {
    return filter;
  }

  public String getProjection() {
    return projection;
  }
}
