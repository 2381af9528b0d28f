/*
 * Holds a connection's SSH tunnel settings: each setter stores its value as given, with no checks,
 * and nothing here reads the fields back.
 */
package t3.utils.ssh;

import t3.utils.crypto.EncryptedValue;

/**
 * The SSH tunnel settings kept with a connection.
 */
public class SshTunnel {
    private boolean enabled;
    private String host;
    /**
     * Starts at the standard SSH port until setPort changes it.
     */
    private int port = 22;
    /**
     * Starts as password login, the same mode SshAuthMode.fromString falls back to.
     */
    private SshAuthMode authMode = SshAuthMode.PASSWORD;
    private String userName;
    /**
     * The secrets are kept as EncryptedValue, not as plain strings.
     */
    private EncryptedValue password;
    private String privateKeyPath;
    private EncryptedValue privateKeyPassword;
    /**
     * Set on its own, independently of privateKeyPassword.
     */
    private boolean usePrivateKeyPassword;

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public void setAuthMode(SshAuthMode authMode) {
        this.authMode = authMode;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public void setPassword(EncryptedValue password) {
        this.password = password;
    }

    public void setPrivateKeyPath(String privateKeyPath) {
        this.privateKeyPath = privateKeyPath;
    }

    public void setPrivateKeyPassword(EncryptedValue privateKeyPassword) {
        this.privateKeyPassword = privateKeyPassword;
    }

    public void setUsePrivateKeyPassword(boolean usePrivateKeyPassword) {
        this.usePrivateKeyPassword = usePrivateKeyPassword;
    }
}
