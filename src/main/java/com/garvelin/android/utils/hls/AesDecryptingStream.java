package com.garvelin.android.utils.hls;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Decrypts an HLS segment encrypted with METHOD=AES-128 (AES-128-CBC, PKCS#7 padding) while it is
 * read.
 */
public class AesDecryptingStream extends FilterInputStream {

    /**
     * @param key the 16 key bytes fetched from the playlist's key URI
     * @param iv  the IV attribute as written in the playlist (hex, with or without 0x); null means
     *            an IV of zeros
     */
    public AesDecryptingStream(InputStream in, byte[] key, String iv) throws IOException {
        super(new CipherInputStream(in, createCipher(key, iv)));
    }

    private static Cipher createCipher(byte[] key, String iv) throws IOException {
        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(parseIv(iv)));
            return cipher;
        } catch (GeneralSecurityException e) {
            throw new IOException("Unable to set up segment decryption", e);
        }
    }

    static byte[] parseIv(String iv) {
        byte[] out = new byte[16];
        if (iv == null) {
            return out;
        }
        String hex = iv.trim();
        if (hex.startsWith("0x") || hex.startsWith("0X")) {
            hex = hex.substring(2);
        }
        byte[] value = new BigInteger(hex, 16).toByteArray();
        // toByteArray may add a sign byte or be shorter than 16: right-align into 16 bytes.
        int copy = Math.min(value.length, 16);
        System.arraycopy(value, value.length - copy, out, 16 - copy, copy);
        return out;
    }
}
