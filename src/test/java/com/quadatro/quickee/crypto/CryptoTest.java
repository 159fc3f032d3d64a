/*
 * Tests TripleDES round trips, alone and with four threads sharing one engine, and how
 * DataAtRestAsymmetricCrypto picks its current public scheme.
 */
package com.quadatro.quickee.crypto;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.junit.Test;

public class CryptoTest {

    @Test
    public void tripleDesRoundTrip() throws Exception {
        // 24 ASCII bytes, the length of a three-key DESede key.
        byte[] key = "0123456789abcdefghijklmn".getBytes(StandardCharsets.US_ASCII);
        // Exactly 16 bytes, two 8-byte DES blocks.
        byte[] clear = "16 byte message!".getBytes(StandardCharsets.US_ASCII);
        TripleDES engine = TripleDES.getEngine(key);
        byte[] encoded = engine.encode(clear);
        // ISO-8859-1 maps each byte to one char, so any ciphertext turns into a string without
        // loss.
        assertNotEquals(new String(clear, StandardCharsets.US_ASCII), new String(encoded, StandardCharsets.ISO_8859_1));
        assertArrayEquals(clear, engine.decode(encoded));
        // "short" is 5 bytes, which PKCS5 pads to one 8-byte block; a fresh engine with the same
        // key decodes it.
        byte[] padded = TripleDES.getEngine(key, "DESede/ECB/PKCS5Padding").encode("short".getBytes(StandardCharsets.US_ASCII));
        assertEquals("short", new String(TripleDES.getEngine(key, "DESede/ECB/PKCS5Padding").decode(padded), StandardCharsets.US_ASCII));
    }

    @Test
    public void tripleDesEngineServesThreadsAtOnce() throws Exception {
        TripleDES engine = TripleDES.getEngine("0123456789abcdefghijklmn".getBytes(StandardCharsets.US_ASCII), "DESede/ECB/PKCS5Padding");
        ExecutorService pool = Executors.newFixedThreadPool(4);
        List<Future<Boolean>> results = new ArrayList<>();
        for (int t = 0; t < 4; t++) {
            // A distinct message per thread lets any mix-up between threads show as a mismatch.
            byte[] clear = ("message of thread " + t).getBytes(StandardCharsets.US_ASCII);
            results.add(pool.submit(() -> {
                for (int i = 0; i < 20000; i++) {
                    if (!Arrays.equals(clear, engine.decode(engine.encode(clear)))) {
                        return false;
                    }
                }
                return true;
            }));
        }
        for (Future<Boolean> result : results) {
            // get() rethrows a worker's exception wrapped in ExecutionException, which also fails
            // the test.
            assertTrue(result.get());
        }
        pool.shutdown();
    }

    @Test
    public void currentSchemeIsTheLowerOfTheTwoNewestVersions() {
        DataAtRestAsymmetricCrypto crypto = new DataAtRestAsymmetricCrypto();
        CryptoConfig public1 = new CryptoConfig(1, "AES/ECB/PKCS5Padding", "a");
        CryptoConfig public2 = new CryptoConfig(2, "AES/ECB/PKCS5Padding", "b");
        assertNull(crypto.setConfig(false, 1, public1));
        crypto.setConfig(false, 2, public2);
        // The newest false-flag version is now 2 and the newest true-flag version is 1; the lower
        // of the two, 1, gives public1.
        crypto.setConfig(true, 1, new CryptoConfig(1, "AES/ECB/PKCS5Padding", "c"));
        crypto.updateCurrentScheme();
        assertEquals(public1, crypto.getCurrentPublicScheme());
        // With version 2 set on both sides, the lower of the two newest versions is 2, so public2
        // becomes current.
        crypto.setConfig(true, 2, new CryptoConfig(2, "AES/ECB/PKCS5Padding", "d"));
        crypto.updateCurrentScheme();
        assertEquals(public2, crypto.getCurrentPublicScheme());
        assertEquals("d", crypto.getConfig(true, 2).getKey());
    }
}
