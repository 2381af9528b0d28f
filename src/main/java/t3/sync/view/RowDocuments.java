package t3.sync.view;

import com.mongodb.DBObject;

/**
 * The source and the target document of a row as read from the database; null for a side where
 * none was found.
 */
class RowDocuments {

  private final DBObject source;
  private final DBObject target;

  RowDocuments(DBObject source, DBObject target) {
    this.source = source;
    this.target = target;
  }

  /**
   * When neither side was found, hasBoth, isSourceOnly and isTargetOnly are all false. Otherwise
   * exactly one of them is true.
   */
  public boolean hasBoth() {
    return source != null && target != null;
  }

  public boolean isSourceOnly() {
    return source != null && target == null;
  }

  public boolean isTargetOnly() {
    return source == null && target != null;
  }

  public DBObject getSourceDocument() {
    return source;
  }

  public DBObject getTargetDocument() {
    return target;
  }
}
