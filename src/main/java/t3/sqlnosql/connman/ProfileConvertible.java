package t3.sqlnosql.connman;

/**
 * A stored form of a connection that gives the connection it describes.
 */
public interface ProfileConvertible {

    /**
     * Builds the connection this form stores.
     */
    SqlConnection toConnection();
}
