// Stand-in for Minecraft 1.21 (host, not served by any registry): a server address (ServerAddress).
package net.minecraft;

/** A host and port, parsed from "host", "host:port" or "[ipv6]:port" (default port 25565). */
public final class class_639 {
    private final String host;
    private final int port;

    private class_639(String host, int port) {
        this.host = host;
        this.port = port;
    }

    /** parse. A port that is not a number in 1..65535 falls back to the default. */
    public static class_639 method_2950(String address) {
        String s = address == null ? "" : address.trim();
        String host = s;
        String portText = null;
        if (s.startsWith("[")) {
            int close = s.indexOf(']');
            if (close > 0) {
                host = s.substring(1, close);
                if (s.startsWith(":", close + 1)) portText = s.substring(close + 2);
            }
        } else {
            int colon = s.lastIndexOf(':');
            if (colon >= 0 && colon == s.indexOf(':')) {
                host = s.substring(0, colon);
                portText = s.substring(colon + 1);
            }
        }
        int port = 25565;
        if (portText != null) {
            try {
                int p = Integer.parseInt(portText);
                // A bad port keeps the default here; Minecraft's parser rejects the whole address
                // instead.
                if (p > 0 && p <= 65535) port = p;
            } catch (NumberFormatException ignored) {
                // default port
            }
        }
        return new class_639(host.toLowerCase(java.util.Locale.ROOT), port);
    }

    @Override
    public String toString() {
        return host.contains(":") ? "[" + host + "]:" + port : host + ":" + port;
    }
}
