// Stand-in for ReplayMod 1.21-2.6.23 (host, not served by any registry): ReplayStudio's stream helpers.
package com.replaymod.replaystudio.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/** Big-endian int reads and writes used by the packet stream (time, length, data). */
public final class Utils {
    private Utils() {
    }

    /** Reads a big-endian int; -1 when the stream ends before all four bytes are read. */
    public static int readInt(InputStream in) throws IOException {
        int b0 = in.read();
        int b1 = in.read();
        int b2 = in.read();
        int b3 = in.read();
        if ((b0 | b1 | b2 | b3) < 0) {
            return -1;
        }
        return (b0 << 24) | (b1 << 16) | (b2 << 8) | b3;
    }

    public static void writeInt(OutputStream out, int value) throws IOException {
        out.write(value >>> 24);
        out.write(value >>> 16);
        out.write(value >>> 8);
        out.write(value);
    }
}
