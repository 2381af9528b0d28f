package t3.utils.crypto;

/**
 * A secret kept only in encrypted form, as CryptoUtils makes it; the empty value stands for none.
 */
public class EncryptedValue {
    private byte[] data;

    public EncryptedValue() {
        this.data = new byte[0];
    }

    public EncryptedValue(String plainText) {
        // Null and empty text both give the empty value without encrypting, so decrypt returns ""
        // for either.
        this.data = plainText == null || plainText.isEmpty() ? new byte[0] : CryptoUtils.getInstance().encrypt(plainText);
    }

    public boolean isEmpty() {
        // Null data counts as empty as well as a zero-length array.
        return data == null || data.length == 0;
    }

    /**
     * The plain text, empty for the empty value.
     */
    public String decrypt() {
        return isEmpty() ? "" : CryptoUtils.getInstance().decrypt(data);
    }
}
