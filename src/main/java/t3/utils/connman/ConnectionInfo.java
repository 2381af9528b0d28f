package t3.utils.connman;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.eclipse.swt.graphics.RGB;

import t3.utils.crypto.EncryptedValue;
import t3.utils.ssh.SshAuthMode;
import t3.utils.ssh.SshTunnel;

/**
 * A saved connection, one row of the connection manager: its name, the servers ("host:port"), the
 * optional user with password and authentication database, and the SSH tunnel kept with it.
 */
public class ConnectionInfo {
    /**
     * Each new object gets a random id; setId replaces it, e.g. with a saved id.
     */
    private UUID id = UUID.randomUUID();
    private String name = "";
    private String userName = "";
    private String authDatabase = "";
    private boolean savePassword;
    /**
     * Unknown colour ids fall back to NONE in getColorTag, so any id is accepted here.
     */
    private UUID colorId = ColorTag.NONE.id;
    private List<String> serverAddresses = new ArrayList<>();
    EncryptedValue password = new EncryptedValue();
    SshTunnel sshTunnel = new SshTunnel();

    public UUID getId() {
        return id;
    }

    public void setId(UUID id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public void setAuthDatabase(String authDatabase) {
        this.authDatabase = authDatabase;
    }

    public List<String> getServerAddresses() {
        // Returns the list itself, not a copy, so changes made through it change this connection.
        return serverAddresses;
    }

    public void setServerAddresses(List<String> serverAddresses) {
        // Kept as given; a null list makes getServerLabel throw NullPointerException.
        this.serverAddresses = serverAddresses;
    }

    /**
     * The password in plain text, empty when none is saved.
     */
    public String getPassword() {
        return password.decrypt();
    }

    /**
     * Saves the password encrypted; an empty one saves none.
     */
    public void setPassword(String plainText) {
        this.password = new EncryptedValue(plainText);
        // savePassword follows the password, true when it is not empty and false when it is,
        // overriding any earlier setSavePassword.
        this.savePassword = hasPassword();
    }

    public boolean isSavePassword() {
        return savePassword;
    }

    public void setSavePassword(boolean savePassword) {
        this.savePassword = savePassword;
    }

    public boolean hasPassword() {
        return password != null && !password.isEmpty();
    }

    public AuthSettings getAuthSettings() {
        // Built anew on every call, so an empty database is reported as "admin" without being
        // stored.
        return new AuthSettings(authDatabase, savePassword);
    }

    public UUID getColorId() {
        return colorId;
    }

    public void setColorId(UUID colorId) {
        this.colorId = colorId;
    }

    public ColorTag getColorTag() {
        return ColorTag.of(colorId);
    }

    public boolean isSecured() {
        // A connection counts as secured whenever it has a user name, with or without a password.
        return userName != null && !userName.isEmpty();
    }

    /**
     * The first server, followed by how many more there are unless all of them are asked for.
     */
    public String getServerLabel(boolean allServers) {
        if (serverAddresses.isEmpty()) {
            return "";
        }
        if (allServers || serverAddresses.size() == 1) {
            return String.join(", ", serverAddresses);
        }
        // Servers a, b and c give "a (+2)"; with allServers they give "a, b, c".
        return serverAddresses.get(0) + " (+" + (serverAddresses.size() - 1) + ")";
    }

    /**
     * The server label, as headers show the connection.
     */
    public String toShortString() {
        return getServerLabel(false);
    }

    public String getAddress(boolean allServers) {
        return getServerLabel(allServers);
    }

    /**
     * The user and the database it authenticates against, empty without a user.
     */
    public String getSecurityLabel() {
        if (!isSecured()) {
            return "";
        }
        // With no database given this reads like "user@admin".
        return userName + "@" + getAuthSettings().getDatabase();
    }

    public String getSummary() {
        return getSecurityLabel();
    }

    // The SSH settings of older files, which kept them with the connection itself.

    public void setUseSsh(Boolean useSsh) {
        // A null or false flag turns the tunnel off.
        sshTunnel.setEnabled(Boolean.TRUE.equals(useSsh));
    }

    public void setSshAddress(String address) {
        sshTunnel.setHost(address);
    }

    public void setSshPort(int port) {
        sshTunnel.setPort(port);
    }

    public void setSshAuthMode(SshAuthMode authMode) {
        sshTunnel.setAuthMode(authMode);
    }

    public void setSshUserName(String userName) {
        sshTunnel.setUserName(userName);
    }

    public void setSshPrivateKeyPath(String path) {
        sshTunnel.setPrivateKeyPath(path);
    }

    public void setUseSshPrivateKeyPassword(Boolean use) {
        sshTunnel.setUsePrivateKeyPassword(Boolean.TRUE.equals(use));
    }

    /**
     * How the connection authenticates: the database the user is defined in ("admin" when none is
     * given) and whether its password is saved.
     */
    public static class AuthSettings {
        private final String database;
        private final boolean passwordSaved;

        AuthSettings(String database, boolean passwordSaved) {
            // Null and empty both stand for "admin".
            this.database = database == null || database.isEmpty() ? "admin" : database;
            this.passwordSaved = passwordSaved;
        }

        public String getDatabase() {
            return database;
        }

        public boolean isPasswordSaved() {
            return passwordSaved;
        }
    }

    /**
     * The colour a connection is tagged with in the list.
     */
    public enum ColorTag {
        /**
         * NONE is the default for every connection and the fallback for unknown ids; it shows as a
         * white swatch.
         */
        NONE(new UUID(0L, 0L), new RGB(255, 255, 255));

        /**
         * Package-visible so that ConnectionInfo can use NONE's id as its default.
         */
        final UUID id;
        private final RGB rgb;

        ColorTag(UUID id, RGB rgb) {
            this.id = id;
            this.rgb = rgb;
        }

        public RGB getRgb() {
            return rgb;
        }

        static ColorTag of(UUID id) {
            for (ColorTag tag : values()) {
                // A null id equals no tag and so gives NONE.
                if (tag.id.equals(id)) {
                    return tag;
                }
            }
            return NONE;
        }
    }
}
