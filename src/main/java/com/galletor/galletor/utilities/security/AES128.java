package com.galletor.galletor.utilities.security;

import android.util.Base64;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES-128 in CBC mode with PKCS#5 padding, as text: Base64 (no line breaks) of a random 16-byte IV
 * followed by the cipher text. The 128-bit key is the first 16 bytes of the SHA-256 of the key
 * string (UTF-8), so a key string of any length can be used; the text is UTF-8.
 */
public class AES128 {
    private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";
    private static final int IV_LENGTH = 16;

    public String encrypt(String plain, String key) throws GeneralSecurityException, IOException {
        byte[] iv = new byte[IV_LENGTH];
        new SecureRandom().nextBytes(iv);

        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(Cipher.ENCRYPT_MODE, secretKey(key), new IvParameterSpec(iv));
        byte[] encrypted = cipher.doFinal(plain.getBytes("UTF-8"));

        byte[] output = new byte[IV_LENGTH + encrypted.length];
        System.arraycopy(iv, 0, output, 0, IV_LENGTH);
        System.arraycopy(encrypted, 0, output, IV_LENGTH, encrypted.length);
        return Base64.encodeToString(output, Base64.NO_WRAP);
    }

    /**
     * Text that is no Base64 throws IOException; a wrong key or damaged text throws
     * GeneralSecurityException.
     */
    public String decrypt(String cipherText, String key) throws GeneralSecurityException, IOException {
        byte[] input;
        try {
            input = Base64.decode(cipherText, Base64.DEFAULT);
        } catch (IllegalArgumentException ex) {
            throw new IOException("Cipher text is not Base64", ex);
        }
        if (input.length <= IV_LENGTH) {
            throw new GeneralSecurityException("Cipher text is too short");
        }

        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(Cipher.DECRYPT_MODE, secretKey(key), new IvParameterSpec(input, 0, IV_LENGTH));
        byte[] decrypted = cipher.doFinal(input, IV_LENGTH, input.length - IV_LENGTH);
        return new String(decrypted, "UTF-8");
    }

    private static SecretKeySpec secretKey(String key) throws GeneralSecurityException, UnsupportedEncodingException {
        byte[] hash = MessageDigest.getInstance("SHA-256").digest(key.getBytes("UTF-8"));
        return new SecretKeySpec(Arrays.copyOf(hash, 16), "AES");
    }
}
