package t3.utils.connman;

/**
 * Why a connection is being opened.
 */
public enum ConnectType {
    /**
     * The one reason defined: a plain connect.
     */
    CONNECT
}
