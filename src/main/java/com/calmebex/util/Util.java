/*
 * Stream copying helpers and a polling wait.
 */
package com.calmebex.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.function.Predicate;

public class Util {
    public static boolean waitPredicate(int timeout_ms, Predicate predicate) {
        boolean outOfTime = true;
        // Polls every 100 ms until the predicate, tested with null, holds or the budget runs out;
        // example with 250 ms: tests at 0, 100, 200 and 300 ms, then returns the last test's
        // result.
        while ((outOfTime = !predicate.test(null)) && timeout_ms > 0) {
            timeout_ms -= 100;
            // Interruptions are ignored and polling goes on.
            try { Thread.sleep(100); } catch (Exception e) {}
        }
        return !outOfTime;
    }

    public static int copyStream(InputStream input, OutputStream output) throws IOException {
        byte[] buffer = new byte[8192];
        int length = 0;
        int bytesRead;
        while ((bytesRead = input.read(buffer)) != -1) {
            output.write(buffer, 0, bytesRead);
            length += bytesRead;
        }
        return length;
    }

    public static byte[] readStream(InputStream input) throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        copyStream(input, buffer);
        return buffer.toByteArray();
    }
    public static byte[] readStream(InputStream input, int size) throws IOException {
        byte[] buffer = new byte[size];
        int offset = 0;
        while (size > 0) {
            int readed = input.read(buffer, offset, size);
            // Reads exactly size bytes or throws on an early end of stream; size 0 returns an
            // empty array.
            if (readed < 0) { throw new RuntimeException("InputStream unexpected EOF"); }
            offset += readed;
            size -= readed;
        }
        return buffer;
    }
}
