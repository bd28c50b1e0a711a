package com.daldebex.password.utils;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES-GCM encryption of the backup file, keyed by the SHA-256 of the master password. The text is
 * Base64 of a random 12-byte IV followed by the ciphertext and its tag.
 */
public class AESUtils {
    /**
     * The usual GCM nonce size; DeCode reads the same count from the front.
     */
    private static final int IV_LENGTH = 12;

    public static String EnCode(String text, String password) {
        try {
            byte[] iv = new byte[IV_LENGTH];
            // A fresh IV each call, so the same text encrypts differently every time.
            new SecureRandom().nextBytes(iv);
            byte[] encrypted = cipher(Cipher.ENCRYPT_MODE, password, iv)
                    .doFinal(text.getBytes(StandardCharsets.UTF_8));
            byte[] out = new byte[IV_LENGTH + encrypted.length];
            System.arraycopy(iv, 0, out, 0, IV_LENGTH);
            System.arraycopy(encrypted, 0, out, IV_LENGTH, encrypted.length);
            // NO_WRAP keeps the whole output on one line.
            return Base64.encodeToString(out, Base64.NO_WRAP);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** The plain text, or null when the text is not one that this password encrypted. */
    public static String DeCode(String text, String password) {
        try {
            // trim drops surrounding whitespace, such as a trailing newline the file may have
            // gained.
            byte[] data = Base64.decode(text.trim(), Base64.NO_WRAP);
            byte[] iv = new byte[IV_LENGTH];
            // Input under 12 bytes throws here, and DeCode returns null.
            System.arraycopy(data, 0, iv, 0, IV_LENGTH);
            byte[] plain = cipher(Cipher.DECRYPT_MODE, password, iv)
                    .doFinal(data, IV_LENGTH, data.length - IV_LENGTH);
            return new String(plain, StandardCharsets.UTF_8);
        } catch (Exception e) {
            // A wrong password fails the GCM tag check, giving null rather than garbled text.
            return null;
        }
    }

    private static Cipher cipher(int mode, String password, byte[] iv) throws Exception {
        // SHA-256 yields 32 bytes, so the key is AES-256.
        byte[] key = MessageDigest.getInstance("SHA-256")
                .digest(password.getBytes(StandardCharsets.UTF_8));
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // A 128-bit tag, appended on encrypt and checked on decrypt.
        cipher.init(mode, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, iv));
        return cipher;
    }
}
