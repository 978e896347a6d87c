/*
 * Registers the workshop's text commands with SpikeAutopilot. Each handler parses its argument and
 * returns a status string, or throws to report bad input or a missing session. Commands that act
 * on the session read state on the calling thread but queue the action onto the client thread
 * through method_18858 and return right away, so "sent" only means the action was queued. wwait is
 * polled: its handler returns null until the requested phase is reached.
 */
package ignis.votivess.workshop;

import com.replaymod.core.KeyBindingRegistry;
import com.replaymod.core.ReplayMod;

import ignis.votivess.DaldelinSS;
import ignis.votivess.compat.iris.IrisBridge;
import ignis.votivess.compat.iris.IrisBuilds;
import ignis.votivess.compat.iris.IrisI1;
import ignis.votivess.compat.iris.IrisMixinPlugin;
import ignis.votivess.prelaunch.CrashState;

import java.nio.file.Files;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

import net.fabricmc.fabric.api.client.keybinding.v1.KeyBindingHelper;
import net.minecraft.class_310;
import net.minecraft.class_3675;
import net.minecraft.class_437;

import daldelin.ss.spike.SpikeAutopilot;

/**
 * Ручки мастерской для {@link SpikeAutopilot}: открытие, состояние, ожидание фазы, выход,
 * отмена, пробы и {@link #kill} — «убей здесь».
 */
final class WorkshopCommands {

    private WorkshopCommands() {}

    static void register() {
        SpikeAutopilot.register("wopen", WorkshopCommands::open);
        SpikeAutopilot.register("wstate", arg -> state());
        // registerWait with 60_000L, unlike plain register, lets waitPhase return null to keep
        // waiting.
        SpikeAutopilot.registerWait("wwait", WorkshopCommands::waitPhase, 60_000L);
        SpikeAutopilot.register("wexit", WorkshopCommands::exit);
        SpikeAutopilot.register("wcancel", arg -> {
            // need() throws before anything is queued, so with no session the command fails
            // instead of sending a no-op; the session captured here is the one current at call
            // time.
            WorkshopSession s = need();
            class_310.method_1551().method_18858(s::cancelFromStand);
            return "sent";
        });
        SpikeAutopilot.register("wscreens", ScreenJournal::command);
        SpikeAutopilot.register("wprobe", WorkshopCommands::probe);
        SpikeAutopilot.register("wpack", arg -> pack());
        SpikeAutopilot.register("wkill", WorkshopCommands::kill);
    }

    /**
     * {@code wopen <base> <n>}. Отказ ({@link WorkshopSession#refusal}) бросается сразу;
     * само открытие идёт в клиентском потоке, его отклонение пишется в лог.
     */
    private static String open(String arg) {
        String[] p = arg.trim().split("\\s+");
        // Input is trimmed and split on whitespace; "wopen base" gives one token and fails here,
        // while tokens past the second are ignored.
        if (p.length < 2) throw new IllegalArgumentException("wopen <base> <n>");
        String base = p[0];
        // A non-numeric count throws NumberFormatException before the refusal check.
        int n = Integer.parseInt(p[1]);
        // The refusal is checked on the calling thread. The open can still be rejected later on
        // the client thread, and that result is only logged, never returned.
        String why = WorkshopSession.refusal();
        if (why != null) throw new IllegalStateException("отказ: " + why);
        class_310.method_1551().method_18858(() -> {
            // Commands from here always open with Origin.GALLERY.
            if (!WorkshopSession.open(base, n, WorkshopSession.Origin.GALLERY))
                DaldelinSS.LOG.warn("DaldelinSS workshop: wopen {}/{} — открытие отклонено", base, n);
        });
        return "sent " + base + "/" + n;
    }

    /** {@code wstate} */
    private static String state() {
        WorkshopSession s = WorkshopSession.current();
        if (s != null) return s.describe();
        class_437 cur = class_310.method_1551().field_1755;
        // Without a session, reports the global transition and active flags and the class of the
        // screen currently shown, or "null".
        return "сеанса нет; transition=" + Workshop.transition()
                + " active=" + Workshop.active()
                + " screen=" + (cur == null ? "null" : cur.getClass().getSimpleName());
    }

    /**
     * {@code wwait <PHASE>} — дождаться фазы ({@code null} — ещё ждём). Сбой сеанса бросается сразу,
     * с выводом {@code s.describe()}.
     */
    private static String waitPhase(String arg) {
        // Upper-casing with Locale.ROOT lets "ready" match READY in any locale; an unknown name
        // makes valueOf throw IllegalArgumentException.
        WorkshopSession.Phase phase = WorkshopSession.Phase.valueOf(arg.trim().toUpperCase(Locale.ROOT));
        WorkshopSession s = WorkshopSession.current();
        // IDLE is tested before the session check, because here having no session is the goal,
        // provided no transition is running either.
        if (phase == WorkshopSession.Phase.IDLE) {
            return (s == null && Workshop.transition() == Workshop.Transition.NONE) ? state() : null;
        }
        if (s == null) throw new IllegalStateException("сеанса нет: " + state());
        String err = s.errorText();
        // A session error ends the wait at once instead of letting it run until the time limit.
        if (err != null) throw new IllegalStateException("сбой: " + err + " · " + s.describe());
        if (s.phase() != phase) return null;
        // READY засчитывается только после того, как переход закончился
        if (phase == WorkshopSession.Phase.READY && Workshop.transition() != Workshop.Transition.NONE) return null;
        return s.describe();
    }

    /** {@code wexit server|gallery} */
    private static String exit(String arg) {
        WorkshopSession s = need();
        // Lower-cased, so "Server" and "GALLERY" are accepted; anything else throws before
        // anything is queued.
        String to = arg.trim().toLowerCase(Locale.ROOT);
        switch (to) {
            case "server" -> class_310.method_1551().method_18858(s::exitToServer);
            case "gallery" -> class_310.method_1551().method_18858(s::exitToGallery);
            default -> throw new IllegalArgumentException("wexit server|gallery");
        }
        return "sent " + to;
    }

    /**
     * {@code wprobe} / {@code wprobe keys} — проба сеанса либо список клавиш ReplayMod.
     */
    private static String probe(String arg) {
        // "keys" is matched case-insensitively; any other argument, including empty, falls through
        // to the session probe.
        if (arg.trim().equalsIgnoreCase("keys")) return keys();
        WorkshopSession s = WorkshopSession.current();
        return s == null ? state() : s.probe();
    }

    /**
     * Привязки клавиш ReplayMod: имя, тип и код клавиши.
     */
    private static String keys() {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, KeyBindingRegistry.Binding> e
                : ReplayMod.instance.getKeyBindingRegistry().getBindings().entrySet()) {
            class_3675.class_306 key = KeyBindingHelper.getBoundKeyOf(e.getValue().keyBinding);
            // The separator goes only between entries, so an empty registry gives an empty string.
            if (sb.length() > 0) sb.append("; ");
            sb.append(e.getKey()).append('=')
                    .append(key.method_1442()).append(':').append(key.method_1444())
                    .append('(').append(key.method_1441()).append(')');
        }
        return sb.toString();
    }

    private static String pack() {
        StringBuilder sb = new StringBuilder();
        // cur may be null; the per-pack compile figure below is added only when it is not.
        String cur = IrisBridge.currentPack();
        sb.append("pack=").append(IrisBridge.label(cur))
                .append(" fallback=").append(IrisBridge.fallback());
        WorkshopSession s = WorkshopSession.current();
        sb.append(" builds=").append(IrisBuilds.count());
        if (s != null) sb.append(" (за сеанс ").append(s.buildsSinceOpen()).append(")");
        // The last-build part is appended only when lastMs() is zero or more.
        if (IrisBuilds.lastMs() >= 0) {
            sb.append(String.format(Locale.ROOT, " lastBuild=%.0f мс «%s»%s",
                    IrisBuilds.lastMs(), IrisBuilds.lastPack(),
                    IrisBuilds.lastFallback() ? " FALLBACK" : ""));
        }
        sb.append(" i1=").append(IrisMixinPlugin.i1Applied() ? "стоит" : "нет")
                .append(IrisI1.enabled() ? "" : "(выкл)").append(IrisI1.working() ? ",работает" : ",молчит")
                .append(" calls=").append(IrisI1.calls())
                .append(" reused=").append(IrisI1.reused());
        sb.append(" iris=[").append(IrisBridge.describe()).append("]");
        // One try covers reading both state.json and iris.properties; any exception is appended
        // inline, and the report continues with the measurements.
        try {
            if (Files.exists(CrashState.file())) {
                Map<String, Object> root = CrashState.read();
                CrashState.IrisPart part = CrashState.iris(root);
                sb.append(" state.json=[").append(part == null ? "без iris"
                        : "игрок " + part.player().describe() + " pending=" + part.pendingPack())
                        .append(" persp=").append(CrashState.perspective(root))
                        .append("]");
            } else {
                sb.append(" state.json=нет");
            }
            Properties props = CrashState.readIrisProperties();
            sb.append(" iris.properties=").append(props == null ? "нет" : CrashState.diskPlayer(props).describe());
        } catch (Exception e) {
            sb.append(" state.json=?(").append(e.getMessage()).append(")");
        }
        // The "(умолчание)" tag marks a pieceLoad value reported while Measure has no recorded
        // piece load.
        sb.append(String.format(Locale.ROOT, " measure: pieceLoad=%.2f с%s", Measure.pieceLoadSec(),
                Measure.hasPieceLoad() ? "" : " (умолчание)"));
        if (cur != null) {
            sb.append(String.format(Locale.ROOT, " compile[%s]=%.2f с (медиана %s)",
                    cur, Measure.compileSec(cur), Measure.compileHist(cur)));
        }
        sb.append(" packKeep=").append(PackKeep.loadedCount());
        if (s != null) sb.append(" reloadSeconds=").append(s.reloadSeconds());
        return sb.toString();
    }

    /**
     * {@code wkill <PHASE>|now} — взвести {@link WorkshopSession#killAt} на фазу;
     * {@code now} — остановить сеанс в клиентском потоке.
     */
    private static String kill(String arg) {
        // "now" (any case) halts on the client thread; any other argument arms a phase instead.
        if (arg.trim().equalsIgnoreCase("now")) {
            class_310.method_1551().method_18858(WorkshopSession::haltNow);
            return "halt";
        }
        // An unknown phase throws here, leaving any previously armed killAt untouched.
        WorkshopSession.Phase phase = WorkshopSession.Phase.valueOf(arg.trim().toUpperCase(Locale.ROOT));
        // The static field is written directly from the calling thread, and a new phase replaces
        // whatever was armed before.
        WorkshopSession.killAt = phase;
        return "armed " + phase;
    }

    /**
     * Shared by the commands that need a live session, so they all fail the same way when none
     * exists.
     */
    private static WorkshopSession need() {
        WorkshopSession s = WorkshopSession.current();
        if (s == null) throw new IllegalStateException("сеанса нет");
        return s;
    }
}
