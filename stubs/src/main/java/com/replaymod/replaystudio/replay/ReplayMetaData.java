// Stand-in for ReplayMod 1.21-2.6.23 (host, not served by any registry): ReplayStudio's replay metadata (metaData.json, written with Gson).
package com.replaymod.replaystudio.replay;

/** The contents of a replay's {@code metaData.json}; the field names are the JSON keys. */
public class ReplayMetaData {
    private boolean singleplayer;
    private String serverName;
    private int duration;
    private long date;
    private String mcversion;
    private String generator;

    public void setSingleplayer(boolean singleplayer) {
        this.singleplayer = singleplayer;
    }

    public String getServerName() {
        return serverName;
    }

    public void setServerName(String serverName) {
        this.serverName = serverName;
    }

    /** Length of the recording in milliseconds; 0 while it is still being written. */
    public int getDuration() {
        return duration;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    /** Wall-clock start of the recording, epoch milliseconds. */
    public void setDate(long date) {
        this.date = date;
    }

    public void setMcVersion(String mcversion) {
        this.mcversion = mcversion;
    }

    public String getGenerator() {
        return generator;
    }

    public void setGenerator(String generator) {
        this.generator = generator;
    }
}
