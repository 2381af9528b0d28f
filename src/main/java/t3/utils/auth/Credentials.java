package t3.utils.auth;

import t3.utils.crypto.EncryptedValue;

/**
 * The secret a connection logs in with: its password, kept only encrypted.
 */
public class Credentials {
    /**
     * Starts as an empty encrypted value, so getPassword works before any password has been set.
     */
    private EncryptedValue password = new EncryptedValue();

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
        // A new encrypted value replaces the old one rather than changing it.
        this.password = new EncryptedValue(plainText);
    }
}
