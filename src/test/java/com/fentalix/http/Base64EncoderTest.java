/*
 * Checks Base64Encoder against the JDK's Base64 by encoding each input in two process calls split
 * at every possible point, which exercises the state the encoder carries between calls. The tests
 * require only that flags 2 decode with the basic decoder, that flags 1|2|8 decode with the
 * URL-safe decoder, and that flags 4 match MIME output plus a trailing CRLF.
 */
package com.fentalix.http;

import org.junit.Test;

import java.util.Base64;
import java.util.Random;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

public class Base64EncoderTest {

    private static String encode(int flags, byte[] data, int split) {
        // A throwaway encoder with a null buffer only sizes the output for the whole input. That
        // one buffer is then reused by both calls.
        Base64Encoder encoder = new Base64Encoder(flags, new byte[new Base64Encoder(flags, null).getMaxOutputSize(data.length)]);
        StringBuilder out = new StringBuilder();
        // Only the second call passes true as its final argument. outputLength covers just what
        // the latest call wrote, so the buffer is copied out after each call.
        encoder.process(data, 0, split, false);
        out.append(new String(encoder.outputBuffer, 0, encoder.outputLength));
        encoder.process(data, split, data.length - split, true);
        out.append(new String(encoder.outputBuffer, 0, encoder.outputLength));
        return out.toString();
    }

    @Test
    public void roundTripsAcrossCallsInEachAlphabet() {
        // A fixed seed keeps the test data the same on every run.
        Random random = new Random(7);
        for (int length = 0; length < 40; length++) {
            byte[] data = new byte[length];
            random.nextBytes(data);
            for (int split = 0; split <= length; split++) {
                String plain = encode(2, data, split);
                assertArrayEquals(data, Base64.getDecoder().decode(plain));
                String urlSafe = encode(1 | 2 | 8, data, split);
                assertArrayEquals(data, Base64.getUrlDecoder().decode(urlSafe));
            }
        }
    }

    @Test
    public void breaksLinesEvery76Characters() {
        byte[] data = new byte[60];
        // 60 bytes encode to 80 characters, more than the 76 allowed per line, so one break is
        // needed. Split at 31 bytes, the first call yields 41 characters, so the break falls
        // within the second call.
        String lines = encode(4, data, 31);
        assertEquals(Base64.getMimeEncoder().encodeToString(data) + "\r\n", lines);
        assertArrayEquals(data, Base64.getMimeDecoder().decode(lines));
    }
}
