/*
 * Wraps AES in CBC mode with PKCS#5 padding for text values. generateKey and generateIv make the
 * random material, and encodeKey, decodeKey, encodeBytes and decodeBytes turn it into one-line
 * Base64 and back. encrypt and decrypt build a fresh Cipher on each call, so the class keeps no
 * state. Text only decrypts with the very key and IV that encrypted it, so the caller must keep
 * both.
 */
package com.garvelin.android.utils.crypto;

import android.text.TextUtils;
import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES (CBC, PKCS#5 padding) with a key and IV the app generates once and stores as Base64 strings.
 * Cipher text is Base64 too, so it can be kept in preferences and database columns.
 */
public class CryptoUtils {
    private static final String ALGORITHM = "AES";
    private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";
    /**
     * 128 bits gives a 16-byte AES key, which is what encodeKey turns into text and decodeKey
     * rebuilds.
     */
    private static final int KEY_BITS = 128;
    /**
     * CBC needs an IV as long as the AES block, 16 bytes; any other length makes cipher.init throw
     * InvalidAlgorithmParameterException.
     */
    private static final int IV_BYTES = 16;

    protected CryptoUtils() {
    }

    public static SecretKey generateKey() throws NoSuchAlgorithmException {
        KeyGenerator generator = KeyGenerator.getInstance(ALGORITHM);
        generator.init(KEY_BITS, new SecureRandom());
        return generator.generateKey();
    }

    public static byte[] generateIv() throws NoSuchAlgorithmException {
        byte[] iv = new byte[IV_BYTES];
        new SecureRandom().nextBytes(iv);
        return iv;
    }

    public static String encodeKey(SecretKey key) {
        return encodeBytes(key.getEncoded());
    }

    /**
     * Null or empty text gives null.
     */
    public static SecretKey decodeKey(String keyString) {
        byte[] bytes = decodeBytes(keyString);
        // The bytes are wrapped as they are, with no length check here; a key that is not a valid
        // AES length only fails later, with InvalidKeyException, when encrypt or decrypt
        // initialises the cipher.
        return bytes == null ? null : new SecretKeySpec(bytes, ALGORITHM);
    }

    public static String encodeBytes(byte[] bytes) {
        // NO_WRAP keeps the output on one line with no line breaks; decodeBytes reads with the
        // same flag.
        return Base64.encodeToString(bytes, Base64.NO_WRAP);
    }

    /**
     * Null or empty text gives null.
     */
    public static byte[] decodeBytes(String text) {
        if (TextUtils.isEmpty(text)) {
            return null;
        }
        // Text that is not valid Base64 makes Base64.decode throw IllegalArgumentException rather
        // than return null.
        return Base64.decode(text, Base64.NO_WRAP);
    }

    public static String encrypt(SecretKey key, byte[] iv, String plainText)
            throws NoSuchPaddingException, UnsupportedEncodingException, InvalidKeyException,
            NoSuchAlgorithmException, IllegalBlockSizeException, BadPaddingException,
            InvalidAlgorithmParameterException, NoSuchProviderException {
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(iv));
        // The UTF-8 bytes are padded up to the next multiple of 16 before encryption. For example,
        // 5 bytes become 16 cipher bytes and 24 Base64 characters, and exactly 16 bytes become 32
        // cipher bytes and 44 characters.
        return encodeBytes(cipher.doFinal(plainText.getBytes("UTF-8")));
    }

    public static String decrypt(SecretKey key, byte[] iv, String cipherText)
            throws NoSuchPaddingException, UnsupportedEncodingException, InvalidKeyException,
            NoSuchAlgorithmException, IllegalBlockSizeException, BadPaddingException,
            InvalidAlgorithmParameterException, NoSuchProviderException {
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(iv));
        // cipherText must be what encrypt returned for the same key and IV. With a different key
        // the padding check usually fails with BadPaddingException.
        return new String(cipher.doFinal(decodeBytes(cipherText)), "UTF-8");
    }
}
