// Stand-in for Minecraft 1.21 (host, not served by any registry): a connection to a server (ClientConnection).
package net.minecraft;

/** The client's connection to the stand-in server: open until disconnected. */
public class class_2535 {
    private final class_639 address;
    private boolean open = true;
    private class_2561 disconnectReason;

    public class_2535(class_639 address) {
        this.address = address;
    }

    /** isOpen. */
    public boolean method_10758() {
        return open;
    }

    /** disconnect(reason): closes the connection. */
    public void method_10747(class_2561 reason) {
        if (open) {
            open = false;
            disconnectReason = reason;
        }
    }

    @Override
    public String toString() {
        return "Connection[" + address + (open ? "" : ", closed: " + disconnectReason.getString()) + "]";
    }
}
