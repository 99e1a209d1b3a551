/*
 * Reads a stream to its end and decodes the bytes as UTF-8; the stream is left open here.
 */
package com.quatalor.browsersdk.utilities;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

public final class FillrUtils {
    private FillrUtils() {}

    /** Reads the whole stream as UTF-8 text. */
    public static String streamToString(InputStream in) throws IOException {
        return new String(in.readAllBytes(), StandardCharsets.UTF_8);
    }
}
