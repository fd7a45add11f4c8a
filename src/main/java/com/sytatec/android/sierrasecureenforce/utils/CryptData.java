package com.sytatec.android.sierrasecureenforce.utils;

import android.provider.Settings;
import android.util.Base64;

import com.sytatec.android.sierrasecureenforce.ContextHolder;

import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Ciphers data using AES.
 */
public final class CryptData {

    private static final String AES_MODE = "AES/CBC/PKCS7Padding";
    private static final String HASH_ALGORITHM = "SHA-256";
    private static final String CHARSET = "UTF-8";

    // Key seed for this application, with the device's Android id appended.
    private final static String ENCRYPT_KEY = "ENCRYPT_KEY_SEED_PLACEHOLDER" + Settings.Secure.getString(ContextHolder.getInstance().getContext().getContentResolver(), Settings.Secure.ANDROID_ID);

    private final static byte[] ivBytes = new byte[]{16, 32, 32, 89, 18, 52, 18, 69, 120, 17, 102, 67, 50, 33, 85, 67};

    private CryptData() {
    }

    private static SecretKeySpec generateKey(final String password) throws NoSuchAlgorithmException, UnsupportedEncodingException {
        MessageDigest digest = MessageDigest.getInstance(HASH_ALGORITHM);
        byte[] bytes = password.getBytes(CHARSET);
        digest.update(bytes, 0, bytes.length);
        byte[] key = digest.digest();
        SecretKeySpec secretKeySpec = new SecretKeySpec(key, "AES");
        return secretKeySpec;
    }

    /**
     * Encrypts a string under pre-defined key.
     *
     * @param plainText The text to encrypt.
     * @return The encrypted text.
     * @throws GeneralSecurityException If there is a problem with encoding or encrypting.
     */
    public static String encrypt(String plainText) throws GeneralSecurityException {
        try {
            SecretKeySpec key = generateKey(ENCRYPT_KEY);
            byte[] bytes = encrypt(key, ivBytes, plainText.getBytes(CHARSET));
            return Base64.encodeToString(bytes, Base64.NO_WRAP);
        } catch (UnsupportedEncodingException e) {
            throw new GeneralSecurityException(e);
        }
    }

    private static byte[] encrypt(final SecretKeySpec key, final byte[] iv, final byte[] message) throws GeneralSecurityException {
        final Cipher cipher = Cipher.getInstance(AES_MODE);
        IvParameterSpec ivParams = new IvParameterSpec(iv);
        cipher.init(Cipher.ENCRYPT_MODE, key, ivParams);
        return cipher.doFinal(message);
    }

    /**
     * Reverse encrypt's data encrypted under pre-defined key.
     *
     * @param encrypted The encrypted data to decrypt.
     * @return The decrypted data represented as a string.
     * @throws GeneralSecurityException If there is a problem with encoding or decrypting.
     */
    public static String decrypt(String encrypted) throws GeneralSecurityException {
        try {
            SecretKeySpec key = generateKey(ENCRYPT_KEY);
            byte[] decodedBytes = Base64.decode(encrypted, Base64.NO_WRAP);
            byte[] decrypted = decrypt(key, ivBytes, decodedBytes);
            return new String(decrypted, CHARSET);
        } catch (UnsupportedEncodingException e) {
            throw new GeneralSecurityException(e);
        }
    }

    private static byte[] decrypt(final SecretKeySpec key, final byte[] iv, final byte[] decodedBytes) throws GeneralSecurityException {
        final Cipher cipher = Cipher.getInstance(AES_MODE);
        IvParameterSpec ivParams = new IvParameterSpec(iv);
        cipher.init(Cipher.DECRYPT_MODE, key, ivParams);
        return cipher.doFinal(decodedBytes);
    }
}
