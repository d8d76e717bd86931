package com.soltator.util.io;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Stand-in for the host platform's StreamUtils: reads a stream to its end and closes it.
 */
public class StreamUtils {

    public static byte[] getBytesFromStream(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream result = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) != -1;) {
                result.write(buffer, 0, n);
            }
            return result.toByteArray();
        } finally {
            in.close();
        }
    }
}
