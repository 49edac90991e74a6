/*
 * Round-trips a password through CryptoUtils: a new key and IV are encoded to strings as they
 * would be stored, the password is encrypted, and it must decrypt with the key and IV decoded back
 * from those strings.
 */
package com.garvelin.android.utils.crypto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import javax.crypto.SecretKey;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CryptoUtilsTest {

    @Test
    public void passwordStoredEncryptedDecryptsWithTheRestoredKeyAndIv() throws Exception {
        SecretKey key = CryptoUtils.generateKey();
        byte[] iv = CryptoUtils.generateIv();
        String storedKey = CryptoUtils.encodeKey(key);
        String storedIv = CryptoUtils.encodeBytes(iv);

        // The "ä" checks that text outside ASCII survives encryption and decryption.
        String stored = CryptoUtils.encrypt(key, iv, "s3cret pässword");
        assertNotEquals("s3cret pässword", stored);

        assertEquals("s3cret pässword", CryptoUtils.decrypt(CryptoUtils.decodeKey(storedKey),
                CryptoUtils.decodeBytes(storedIv), stored));
    }
}
