package t3.sync.view;

import java.util.HashMap;

import t3.utils.mongo.DocumentHelper;

/**
 * Maps document ids to their rows. Ids are keyed through DocumentHelper.toIdKey, so a binary id,
 * which is an array, is found by its bytes.
 */
class RowMap extends HashMap<Object, Object> {

  /**
   * get, put and remove all go through toIdKey, so an id stored by put is found again by get and
   * remove.
   */
  @Override
  public Object get(Object id) {
    return super.get(DocumentHelper.toIdKey(id));
  }

  @Override
  public Object put(Object id, Object row) {
    return super.put(DocumentHelper.toIdKey(id), row);
  }

  @Override
  public Object remove(Object id) {
    return super.remove(DocumentHelper.toIdKey(id));
  }
}
