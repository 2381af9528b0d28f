package t3.utils.ssh;

/**
 * How an SSH tunnel logs in.
 */
public enum SshAuthMode {
    PASSWORD,
    PRIVATE_KEY;

    /**
     * The mode of that name in any case; PASSWORD for an unknown name.
     */
    public static SshAuthMode fromString(String name) {
        for (SshAuthMode mode : values()) {
            if (mode.name().equalsIgnoreCase(name)) {
                return mode;
            }
        }
        // A null or unknown name gives PASSWORD rather than failing, because
        // equalsIgnoreCase(null) is false.
        return PASSWORD;
    }
}
