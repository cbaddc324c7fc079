/*
 * Whole-file helpers that always use UTF-8, closing the stream in a finally block whether or not
 * the read or write throws.
 */
package com.torrotro.deployit.cli.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Reads and writes whole text files in UTF-8.
 */
public class FileUtils {

    public static void writeFile(String content, File file) throws IOException {
        OutputStream out = new FileOutputStream(file);
        try {
            // The string is encoded in one go, so the file holds exactly the UTF-8 bytes of
            // content and replaces any earlier contents.
            out.write(content.getBytes(StandardCharsets.UTF_8));
        } finally {
            Closeables.closeQuietly(out);
        }
    }

    public static String readFile(File file) throws IOException {
        InputStream in = new FileInputStream(file);
        try {
            // The whole file is read into memory before decoding.
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } finally {
            Closeables.closeQuietly(in);
        }
    }
}
