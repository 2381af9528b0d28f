package t3.utils.options;

/**
 * Options of a connection that override those of its profile.
 */
public class ConnectionOptions {
}
