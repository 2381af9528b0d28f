package t3.sync.config;

/**
 * Criteria of a comparison that its panes apply. None are set yet.
 */
public class SyncCriteria {
}
