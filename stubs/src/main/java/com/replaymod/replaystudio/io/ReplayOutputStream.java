// Stand-in for ReplayMod 1.21-2.6.23 (host, not served by any registry): ReplayStudio's packet output stream.
package com.replaymod.replaystudio.io;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/** Writes the raw packet stream of a replay; see {@link ReplayInputStream} for the layout. */
public class ReplayOutputStream extends FilterOutputStream {
    public ReplayOutputStream(OutputStream out) {
        super(out);
    }

    /** Writes the whole array in one call to the underlying stream. */
    @Override
    public void write(byte[] b, int off, int len) throws IOException {
        out.write(b, off, len);
    }
}
