package t3.sync.config;

/**
 * Options of a comparison that its panes apply. None are set yet.
 */
public class SyncOptions {
}
