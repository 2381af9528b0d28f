package t3.dataman.actions.notifications;

/**
 * The notices the connection manager raises.
 */
public enum NotificationKey {
    /**
     * Renaming a constant changes the name its valueOf() lookup needs.
     */
    NON_COMMERCIAL_CONNECTION_COUNT_LIMIT_REACHED,
    NON_COMMERCIAL_CONNECTION_COUNT_LIMIT_EXCEEDED
}
