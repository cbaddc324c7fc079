/*
 * Closes a resource through Guava while discarding any IOException, so callers need no try block.
 */
package com.torrotro.deployit.cli.util;

import java.io.Closeable;
import java.io.IOException;

/**
* Ignore Closeable.close() exceptions
*
*/
public class Closeables {
    public static void closeQuietly(Closeable c) {
        try {
            com.google.common.io.Closeables.close(c, true);
        } catch (IOException e) {
            /* ignore */
        }
    }
}
