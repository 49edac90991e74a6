/*
 * Checks that AesDecryptingStream turns AES-128-CBC ciphertext back into plaintext when given the
 * key and the IV as hex text, as a playlist carries it. The segment is encrypted with the JDK
 * cipher and then read back through the stream in chunks that do not line up with cipher blocks.
 */
package com.garvelin.android.utils.hls;

import static org.junit.Assert.assertArrayEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;

public class AesDecryptingStreamTest {

    @Test
    public void decryptsAnAes128CbcSegmentWithThePlaylistIv() throws Exception {
        byte[] key = "0123456789abcdef".getBytes("US-ASCII");
        byte[] iv = new byte[16];
        // The IV text passed to the stream below ends in 2A to match this last byte.
        iv[15] = 0x2a;
        byte[] segment = new byte[1000];
        for (int i = 0; i < segment.length; i++) {
            segment[i] = (byte) (i * 7);
        }
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
        byte[] encrypted = cipher.doFinal(segment);

        InputStream in = new AesDecryptingStream(new ByteArrayInputStream(encrypted), key,
                "0x0000000000000000000000000000002A");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // 333 is not a multiple of 16, so reads end inside a cipher block rather than on a block
        // boundary.
        byte[] buf = new byte[333];
        for (int n; (n = in.read(buf, 0, buf.length)) >= 0; ) {
            out.write(buf, 0, n);
        }
        assertArrayEquals(segment, out.toByteArray());
    }
}
