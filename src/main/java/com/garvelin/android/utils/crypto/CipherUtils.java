package com.garvelin.android.utils.crypto;

import android.content.SharedPreferences;

import com.garvelin.android.utils.AppLogger;
import com.garvelin.android.utils.PrefsUtils;

import java.security.GeneralSecurityException;

import javax.crypto.SecretKey;

/**
 * The AES helper behind CryptoHelper: CryptoUtils' encrypt and decrypt, with the key and IV this
 * install generated once and keeps in the utils preferences.
 */
public class CipherUtils extends CryptoUtils {
    private static final String KEY_PREF = "cipher_sk";
    private static final String IV_PREF = "cipher_vect";

    private CipherUtils() {
    }

    public static synchronized SecretKey getKey() throws GeneralSecurityException {
        SharedPreferences prefs = PrefsUtils.getPrefs(AppLogger.getApp().getApplication());
        SecretKey key = decodeKey(prefs.getString(KEY_PREF, null));
        if (key == null) {
            key = generateKey();
            prefs.edit().putString(KEY_PREF, encodeKey(key)).commit();
        }
        return key;
    }

    public static synchronized byte[] getIv() throws GeneralSecurityException {
        SharedPreferences prefs = PrefsUtils.getPrefs(AppLogger.getApp().getApplication());
        byte[] iv = decodeBytes(prefs.getString(IV_PREF, null));
        if (iv == null) {
            iv = generateIv();
            prefs.edit().putString(IV_PREF, encodeBytes(iv)).commit();
        }
        return iv;
    }
}
