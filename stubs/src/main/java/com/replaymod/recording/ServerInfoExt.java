// Stand-in for ReplayMod 1.21-2.6.23 (host, not served by any registry): ReplayMod's per-server recording flag on the server list entry.
package com.replaymod.recording;

import net.minecraft.class_642;

/**
 * ReplayMod's additions to a server list entry: whether joining that server starts recording on
 * its own. It is kept with the entry in the server list.
 */
public final class ServerInfoExt {
    private final class_642 info;

    private ServerInfoExt(class_642 info) {
        this.info = info;
    }

    public static ServerInfoExt from(class_642 info) {
        return new ServerInfoExt(info);
    }

    /** {@code null}: the global setting decides. */
    public Boolean getAutoRecording() {
        return info.replaymod$autoRecording;
    }

    public void setAutoRecording(Boolean autoRecording) {
        info.replaymod$autoRecording = autoRecording;
    }
}
