/*
 * Checks that Base64Coder round-trips bytes through a form marked with a {b64} prefix and refuses
 * text without that prefix. Also checks that Closeables.closeQuietly calls close and swallows the
 * IOException it throws.
 */
package com.torrotro.deployit.cli.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.Closeable;
import java.io.IOException;

import org.junit.Test;

public class UtilTest {

    @Test
    public void bytesRoundTripThroughTheB64Form() {
        Base64Coder coder = new Base64Coder();
        byte[] encoded = coder.encode("hi".getBytes());
        // "hi" becomes aGk=, with {b64} in front.
        assertEquals("{b64}aGk=", new String(encoded));
        assertArrayEquals("hi".getBytes(), coder.decode(encoded));
    }

    @Test(expected = RuntimeException.class)
    public void textWithoutThePrefixIsRefused() {
        // The same encoded text without its prefix must be refused.
        new Base64Coder().decode("aGk=".getBytes());
    }

    @Test
    public void aFailingCloseIsSwallowed() {
        // A one-element array, so the anonymous class can record the call to close.
        final boolean[] closed = {false};
        Closeables.closeQuietly(new Closeable() {
            public void close() throws IOException {
                closed[0] = true;
                throw new IOException("close failed");
            }
        });
        assertTrue(closed[0]);
    }
}
