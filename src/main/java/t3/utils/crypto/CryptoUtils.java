/*
 * Encrypts and decrypts strings with AES-GCM under one process-wide key. getInstance creates the
 * single instance on first call, loading the key from connections.key in the app directory or,
 * when that file is missing, generating a 128-bit key and writing its raw bytes there first.
 * encrypt puts a fresh random 12-byte IV in front of the cipher text, and decrypt takes the IV
 * back from those first bytes, so both must use the same key file.
 */
package t3.utils.crypto;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import t3.utils.AppCore;

/**
 * Encrypts the secrets kept in the program's files (saved passwords) with AES, under a key that is
 * made on first use and kept in the app directory.
 */
public class CryptoUtils {
    private static final String KEY_FILE = "connections.key";
    private static final String TRANSFORMATION = "AES/GCM/NoPadding";
    private static final int IV_LENGTH = 12;
    private static CryptoUtils instance;

    private final SecretKey key;
    private final SecureRandom random = new SecureRandom();

    private CryptoUtils(SecretKey key) {
        this.key = key;
    }

    public static synchronized CryptoUtils getInstance() {
        if (instance == null) {
            // Synchronized, so two threads on first use cannot load or create the key twice.
            instance = new CryptoUtils(loadKey());
        }
        return instance;
    }

    /**
     * The initialisation vector followed by the cipher text.
     */
    public byte[] encrypt(String plainText) {
        try {
            byte[] iv = new byte[IV_LENGTH];
            random.nextBytes(iv);
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            // 128 is the authentication tag length in bits; the cipher appends the tag to its
            // output.
            cipher.init(Cipher.ENCRYPT_MODE, key, new GCMParameterSpec(128, iv));
            byte[] encrypted = cipher.doFinal(plainText.getBytes(StandardCharsets.UTF_8));
            // Example: a 5-byte UTF-8 text gives 12 IV bytes, 5 cipher bytes and 16 tag bytes, 33
            // in all.
            return ByteBuffer.allocate(iv.length + encrypted.length).put(iv).put(encrypted).array();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("Could not encrypt a value.", e);
        }
    }

    public String decrypt(byte[] data) {
        try {
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(128, data, 0, IV_LENGTH));
            // Decrypts everything after the IV; a wrong key or altered bytes make the tag check
            // fail, which comes out as IllegalStateException.
            return new String(cipher.doFinal(data, IV_LENGTH, data.length - IV_LENGTH), StandardCharsets.UTF_8);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("Could not decrypt a value.", e);
        }
    }

    public EncryptedValue wrap(String plainText) {
        return new EncryptedValue(plainText);
    }

    private static SecretKey loadKey() {
        Path file = AppCore.resolveAppFile(KEY_FILE);
        if (file == null) {
            throw new IllegalStateException("No app directory to keep the key in.");
        }
        try {
            if (!Files.exists(file)) {
                KeyGenerator generator = KeyGenerator.getInstance("AES");
                generator.init(128);
                Files.write(file, generator.generateKey().getEncoded());
            }
            // Reads the bytes back even right after writing them, so both paths give the key the
            // same way.
            return new SecretKeySpec(Files.readAllBytes(file), "AES");
        } catch (IOException | GeneralSecurityException e) {
            throw new IllegalStateException("Could not read or make the key " + file, e);
        }
    }
}
