// Stand-in for Minecraft 1.21 (host, not served by any registry): a server entry (ServerInfo).
package net.minecraft;

/** A server's name and address as the server list and the connect call know it. */
public class class_642 {
    /** ServerType. */
    public enum class_8678 {
        /** OTHER: an ordinary server. */
        field_45611
    }

    /** name. */
    public String field_3752;
    /** address. */
    public String field_3761;
    private final class_8678 type;
    /**
     * ReplayMod's per-server auto-recording choice (its ServerInfoExt): null follows the global
     * setting. Kept in servers.dat.
     */
    public Boolean replaymod$autoRecording;

    public class_642(String name, String address, class_8678 type) {
        this.field_3752 = name;
        this.field_3761 = address;
        this.type = type;
    }

    @Override
    public String toString() {
        return "ServerInfo[" + field_3752 + ", " + field_3761 + ", " + type + "]";
    }
}
