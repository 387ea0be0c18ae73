/*
 * Encrypts and decrypts strings with Triple DES in CBC mode with PKCS5 padding, using a fixed key
 * and IV held in this class. The SecretKey is built once, lazily, and then shared. Each encode or
 * decode call makes its own Cipher from that key, and adds Base64 on the way out or removes it on
 * the way in.
 */
package as.arc.tools.des3;

import java.nio.charset.StandardCharsets;
import java.security.spec.KeySpec;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESedeKeySpec;
import javax.crypto.spec.IvParameterSpec;

/**
 * Triple DES for the passwords kept in the accounts database: encode gives Base64 text, decode
 * turns it back. Text that was not made by encode makes decode throw.
 */
public class Des3 {
    /**
     * DESedeKeySpec reads the first 24 bytes of this array, and this string gives exactly 24 ASCII
     * bytes.
     */
    private static final byte[] KEY = "velveza.aidata.stored.pw".getBytes(StandardCharsets.US_ASCII);
    /**
     * Eight bytes, one DES block, which is the IV length CBC mode requires.
     */
    private static final byte[] IV = "aidataiv".getBytes(StandardCharsets.US_ASCII);
    private static SecretKey sKey;

    public static synchronized void createSecretKey() {
        // The method is synchronized, so when threads race, only the first one builds the key and
        // the rest return here.
        if (sKey != null) return;
        try {
            KeySpec spec = new DESedeKeySpec(KEY);
            sKey = SecretKeyFactory.getInstance("DESede").generateSecret(spec);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public static String encode(String plainText) throws Exception {
        byte[] bytes = cipher(Cipher.ENCRYPT_MODE).doFinal(plainText.getBytes(StandardCharsets.UTF_8));
        return Base64.getEncoder().encodeToString(bytes);
    }

    public static String decode(String encryptText) throws Exception {
        byte[] bytes = cipher(Cipher.DECRYPT_MODE).doFinal(Base64.getDecoder().decode(encryptText));
        return new String(bytes, StandardCharsets.UTF_8);
    }

    private static Cipher cipher(int mode) throws Exception {
        createSecretKey();
        // A fresh Cipher is made on every call, so concurrent encode and decode calls never share
        // cipher state.
        Cipher cipher = Cipher.getInstance("DESede/CBC/PKCS5Padding");
        cipher.init(mode, sKey, new IvParameterSpec(IV));
        return cipher;
    }
}
