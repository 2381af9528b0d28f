package t3.sync.ui.model;

import t3.sync.config.CollectionInfo;
import t3.utils.document.DiffState;

/**
 * A row of a comparison: the ids of a source and a target document matched with each other (one
 * of them null when the other side has no match), and how the two stand.
 */
public class SyncRow {
  /**
   * The ids and the state can change after construction, but the two CollectionInfos cannot.
   */
  private Object sourceId;
  private Object targetId;
  private DiffState diffState;
  private final CollectionInfo sourceInfo;
  private final CollectionInfo targetInfo;

  public SyncRow(Object sourceId, Object targetId, DiffState diffState, CollectionInfo sourceInfo,
      CollectionInfo targetInfo) {
    this.sourceId = sourceId;
    this.targetId = targetId;
    // The state is taken as given. Nothing here checks it against the ids.
    this.diffState = diffState;
    this.sourceInfo = sourceInfo;
    this.targetInfo = targetInfo;
  }

  public Object getSourceId() {
    return sourceId;
  }

  public void setSourceId(Object sourceId) {
    this.sourceId = sourceId;
  }

  public Object getTargetId() {
    return targetId;
  }

  public void setTargetId(Object targetId) {
    this.targetId = targetId;
  }

  public DiffState getDiffState() {
    return diffState;
  }

  public void setDiffState(DiffState diffState) {
    this.diffState = diffState;
  }

  public CollectionInfo getSourceInfo() {
    return sourceInfo;
  }

  public CollectionInfo getTargetInfo() {
    return targetInfo;
  }
}
