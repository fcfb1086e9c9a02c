/*
 * Turns a string into Base64 text and back with AES in CBC mode and PKCS5 padding. encrypt and
 * decrypt share one layout, 16 IV bytes then cipher text, and the same password-derived key, so
 * only text from encrypt with the same password decrypts. Checked crypto failures come out as
 * IllegalStateException.
 */
package com.pridatra.unity.notification.utils;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES for the values the library stores: Base64 of a random IV followed by the cipher text. The
 * 128-bit key is taken from the SHA-256 of the password, so a password of any length works.
 */
public class AESEncrypt {
    private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";
    private static final int IV_LENGTH = 16;

    public static String encrypt(String text, String password) {
        try {
            byte[] iv = new byte[IV_LENGTH];
            // A fresh IV per call makes two encryptions of the same text differ.
            new SecureRandom().nextBytes(iv);
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.ENCRYPT_MODE, key(password), new IvParameterSpec(iv));
            byte[] encrypted = cipher.doFinal(text.getBytes(StandardCharsets.UTF_8));
            // copyOf grows the IV array to the full length, and the cipher text then fills the
            // rest. For example, a 5-byte text pads to one 16-byte block, giving 32 bytes and 44
            // Base64 characters.
            byte[] result = Arrays.copyOf(iv, IV_LENGTH + encrypted.length);
            System.arraycopy(encrypted, 0, result, IV_LENGTH, encrypted.length);
            return Base64.encodeToString(result, Base64.NO_WRAP);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    public static String decrypt(String text, String password) {
        try {
            byte[] data = Base64.decode(text, Base64.NO_WRAP);
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            // The first 16 decoded bytes are the IV and the remainder is decrypted. A wrong
            // password usually fails on the padding check. Malformed Base64, or fewer than 16
            // bytes, raises IllegalArgumentException, which is not wrapped.
            cipher.init(Cipher.DECRYPT_MODE, key(password), new IvParameterSpec(data, 0, IV_LENGTH));
            return new String(cipher.doFinal(data, IV_LENGTH, data.length - IV_LENGTH), StandardCharsets.UTF_8);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private static SecretKeySpec key(String password) throws GeneralSecurityException {
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(password.getBytes(StandardCharsets.UTF_8));
        // Only the first 16 of the 32 digest bytes are used, giving AES-128.
        return new SecretKeySpec(digest, 0, 16, "AES");
    }
}
