// Stand-in for ReplayMod 1.21-2.6.23 (host, not served by any registry): ReplayStudio's packet input stream.
package com.replaymod.replaystudio.io;

import java.io.FilterInputStream;
import java.io.InputStream;

/**
 * The raw packet stream of a replay ({@code recording.tmcpr}): entries of
 * {@code [int time][int length][length bytes]}, big-endian.
 */
public class ReplayInputStream extends FilterInputStream {
    public ReplayInputStream(InputStream in) {
        super(in);
    }
}
