/*
 * Checks AFPurchaseConnectorA1m as a decrypting stream: each test encrypts seeded random bytes
 * with the JDK's AES/ECB/PKCS5Padding cipher, wraps the ciphertext in a ByteArrayInputStream and
 * compares what the stream yields with the original plaintext. The helpers bytes, encrypt and open
 * supply the inputs, the reference ciphertext and the stream, whose round count comes from the key
 * length.
 */
package com.appsflyer.internal.connector.purcahse;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Random;
import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import org.junit.Test;

public class AFPurchaseConnectorA1mTest {
    /**
     * Row i lists 0 to 3 rotated left by i, the same table DecryptFile passes.
     */
    private static final byte[][] SHIFT_ROWS = {{0, 1, 2, 3}, {1, 2, 3, 0}, {2, 3, 0, 1}, {3, 0, 1, 2}};
    private static final byte[] KEY = bytes(16, 1);

    /**
     * A fixed seed gives the same bytes on every run, so failures repeat.
     */
    private static byte[] bytes(int length, long seed) {
        byte[] b = new byte[length];
        new Random(seed).nextBytes(b);
        return b;
    }

    private static byte[] encrypt(byte[] key, byte[] plain) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"));
        return cipher.doFinal(plain);
    }

    private static InputStream open(byte[] key, byte[] cipherText) {
        // 16-, 24- and 32-byte keys give 10, 12 and 14 rounds.
        return new AFPurchaseConnectorA1m(new ByteArrayInputStream(cipherText), key.length / 4 + 6, key, SHIFT_ROWS);
    }

    @Test
    public void decryptsAesEcbWithEachKeyLength() throws Exception {
        byte[] plain = bytes(100, 2);
        for (int keyLength : new int[] {16, 24, 32}) {
            byte[] key = bytes(keyLength, keyLength);
            assertArrayEquals("key of " + keyLength, plain, open(key, encrypt(key, plain)).readAllBytes());
        }
    }

    @Test
    public void plaintextOfWholeBlocksDropsTheFullPaddingBlock() throws Exception {
        byte[] plain = bytes(32, 3);
        byte[] cipherText = encrypt(KEY, plain);
        // PKCS#5 adds a whole 16-byte padding block when the plaintext is already a multiple of
        // 16, so 32 bytes become 48.
        assertEquals(48, cipherText.length);
        assertArrayEquals(plain, open(KEY, cipherText).readAllBytes());
    }

    @Test
    public void readAndSkipStopAtTheEndOfThePlaintext() throws Exception {
        byte[] plain = bytes(20, 4);
        InputStream in = open(KEY, encrypt(KEY, plain));
        assertEquals(plain[0] & 0xFF, in.read());
        assertEquals(3, in.skip(3));
        byte[] buf = new byte[50];
        // After 1 read and 3 skipped bytes, 16 of the 20 remain, so the read returns 16 although
        // the buffer holds 50.
        assertEquals(16, in.read(buf));
        assertArrayEquals(Arrays.copyOfRange(plain, 4, 20), Arrays.copyOf(buf, 16));
        assertEquals(-1, in.read(buf));
        assertEquals(-1, in.read());

        in = open(KEY, encrypt(KEY, plain));
        assertEquals(20, in.skip(100));
        assertEquals(0, in.skip(1));
    }

    @Test
    public void emptyOrCutShortStreamThrows() throws Exception {
        // Like the empty array, 20 bytes is not a multiple of the 16-byte block.
        byte[] cutShort = Arrays.copyOf(encrypt(KEY, bytes(20, 5)), 20);
        for (byte[] cipherText : new byte[][] {{}, cutShort}) {
            InputStream in = open(KEY, cipherText);
            IllegalStateException e = assertThrows(IllegalStateException.class, in::readAllBytes);
            assertEquals("unexpected block size", e.getMessage());
        }
    }
}
