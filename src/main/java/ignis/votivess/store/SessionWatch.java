/*
 * Keeps the store's current session in step with the client connection. Joining opens a session
 * through SnapshotIndex.begin, and disconnecting ends it. Every tick also checks the recording
 * listener from RmProbe, so that a new listener starts a new session. When skip returns true, any
 * open session is ended instead.
 */
package ignis.votivess.store;

import com.replaymod.recording.packet.PacketListener;

import ignis.votivess.DaldelinSS;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.minecraft.class_310;
import net.minecraft.class_642;

/** Следит за подключением: вход открывает сессию, выход закрывает, тик ловит смену слушателя RM. */
final class SessionWatch {
    private SessionWatch() {}

    static void register() {
        ClientPlayConnectionEvents.JOIN.register((handler, sender, client) -> open(client));
        ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> SnapshotIndex.end());
        ClientTickEvents.END_CLIENT_TICK.register(SessionWatch::tick);
    }

    private static void open(class_310 client) {
        // A skipped client ends any open session on join rather than opening one.
        if (skip(client)) { SnapshotIndex.end(); return; }
        begin(client, RmProbe.listener());
    }

    /** Сессия привязана к открывшему её PacketListener: новый listener → новая сессия,
     *  listener нет и сессии нет → псевдосессия без записи. */
    private static void tick(class_310 client) {
        // Ticks do nothing while client.field_1687 is null.
        if (client.field_1687 == null) return;
        if (skip(client)) { SnapshotIndex.end(); return; }
        PacketListener pl = RmProbe.listener();
        Session s = SnapshotIndex.current();
        if (pl == null) {
            // With no listener, a pseudo session opens only when no session exists; any existing
            // session is kept.
            if (s == null) begin(client, null);
            return;
        }
        // Listeners are compared by identity, so the same object means the same recording and
        // nothing changes.
        if (s != null && s.listener == pl) return;
        begin(client, pl);
    }

    private static void begin(class_310 client, PacketListener pl) {
        // Without a listener, the current time both starts the session and stamps the pseudo base
        // name.
        long wall = pl != null ? RmProbe.startWall(pl) : System.currentTimeMillis();
        String base = pl != null ? RmProbe.base(pl)
                                 : Session.PSEUDO_PREFIX + Session.stamp(wall);
        class_642 info = client.method_1558();
        // Missing server info leaves the address and name null.
        String addr = info == null ? null : info.field_3761;
        String name = info == null ? null : info.field_3752;
        SnapshotIndex.begin(pl, base, wall, addr, name);
    }

    private static boolean skip(class_310 client) {
        try {
            return client.method_1542() || RmProbe.inReplay();
        } catch (Throwable t) { // не поняли, сетевая это игра или нет — сессию не держим
            DaldelinSS.LOG.warn("DaldelinSS store: \u043d\u0435 \u043f\u043e\u043d\u044f\u043b, \u0441\u0435\u0440\u0432\u0435\u0440 \u044d\u0442\u043e \u0438\u043b\u0438 \u043d\u0435\u0442", t);
            // Any failure counts as skip, so the caller ends the session.
            return true;
        }
    }
}
