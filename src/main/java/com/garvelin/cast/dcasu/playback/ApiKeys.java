/*
 * Decodes a fixed encoded key through HashUtils on first request and caches the trimmed result in
 * a static field, so later calls reuse it.
 */
package com.garvelin.cast.dcasu.playback;

import android.util.Log;

import com.garvelin.android.utils.HashUtils;
import com.garvelin.cast.dcasu.ui.DCastApplication;

import java.io.UnsupportedEncodingException;

import javax.crypto.SecretKey;

public class ApiKeys {
	
	private ApiKeys() {}
	
	private static final String TAG = ApiKeys.class.getName();
	
	private static String decodedKey = null;
	
	public static SecretKey secretKey = null;
	
	public static byte[] keyBytes = null;
	
	
    /**
     * On an encoding failure the error is logged and reported and null is returned; decodedKey
     * stays null, so the next call tries to decode again.
     */
    public static String getApiKey() {
        if (decodedKey == null) {
            try {
                decodedKey = HashUtils.decode("bWk4MTlubGpkOW8xMzRzCg==").trim();
            } catch (UnsupportedEncodingException e) {
                Log.w(TAG, "Unable to decode key", e);
                DCastApplication.reportException2(e);
            }
        }
        return decodedKey;
		
	}

}
