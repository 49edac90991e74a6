/*
 * Encrypts and decrypts strings with one process-wide SecretKey and IV obtained lazily from
 * CipherUtils. Both public methods call loadKeys first, which fills each static field only while
 * it is null, so later calls reuse the same key and IV. The cipher work itself happens in
 * CipherUtils through the protected encryptWith and decryptWith, which take the key and IV as
 * arguments.
 */
package com.garvelin.android.utils;

import com.garvelin.android.utils.crypto.CipherUtils;

import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;

public class CryptoHelper {

    /**
     * Cached after the first successful CipherUtils.getKey call and never cleared.
     */
    private static SecretKey key = null;
    private static byte[] iv = null;

    /**
     * Encrypts a string with the stored key and IV
     */
    public static String encrypt(String string)
            throws NoSuchPaddingException, UnsupportedEncodingException, InvalidKeyException,
            NoSuchAlgorithmException, IllegalBlockSizeException, BadPaddingException,
            InvalidAlgorithmParameterException, NoSuchProviderException {
        // Loads the key and IV like decrypt does, so encrypting first works too.
        try {
            loadKeys();
        } catch (GeneralSecurityException e) {
            // Any GeneralSecurityException from loading the key or IV is rewrapped as
            // InvalidKeyException so that encrypt keeps its narrower throws list.
            throw new InvalidKeyException(e);
        }
        return encryptWith(string, key, iv);
    }

    protected static String encryptWith(String string, SecretKey key, byte[] iv)
            throws NoSuchPaddingException, UnsupportedEncodingException, InvalidKeyException,
            NoSuchAlgorithmException, IllegalBlockSizeException, BadPaddingException,
            InvalidAlgorithmParameterException, NoSuchProviderException {
        return CipherUtils.encrypt(key, iv, string);
    }

    /**
     * Decrypts a string, loading the key and IV first if needed
     */
    public static String decrypt(String string)
            throws GeneralSecurityException, UnsupportedEncodingException {
        loadKeys();
        return decryptWith(string, key, iv);
    }

    /**
     * Synchronized so that concurrent first calls fetch the key and IV once. If getKey throws, key
     * stays null, the IV is not fetched on that attempt, and the next call tries again.
     */
    private static synchronized void loadKeys() throws GeneralSecurityException {
        if (key == null) {
            key = CipherUtils.getKey();
        }
        if (iv == null) {
            iv = CipherUtils.getIv();
        }
    }

    protected static String decryptWith(String string, SecretKey key, byte[] iv)
            throws UnsupportedEncodingException, InvalidAlgorithmParameterException,
            InvalidKeyException, NoSuchPaddingException, NoSuchAlgorithmException,
            BadPaddingException, IllegalBlockSizeException, NoSuchProviderException {
        return CipherUtils.decrypt(key, iv, string);
    }
}
