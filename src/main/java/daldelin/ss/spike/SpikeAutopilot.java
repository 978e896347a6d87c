package daldelin.ss.spike;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.replaymod.core.events.PreRenderCallback;
import com.replaymod.lib.de.johni0702.minecraft.gui.utils.EventRegistration;
import com.replaymod.replay.ReplayHandler;
import com.replaymod.replay.ReplayModReplay;

import ignis.votivess.model.ProjectStore;
import ignis.votivess.quick.session.QuickDebugScreen;
import ignis.votivess.quick.session.QuickSession;
import ignis.votivess.store.cut.PieceCutter;
import ignis.votivess.ui.VssLayout;
import ignis.votivess.ui.VssScreen;
import ignis.votivess.ui.edit.EditorProbe;
import ignis.votivess.ui.edit.EditorScreens;
import ignis.votivess.ui.edit.EditorStand;
import ignis.votivess.workshop.Workshop;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_1041;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_318;
import net.minecraft.class_364;
import net.minecraft.class_370;
import net.minecraft.class_412;
import net.minecraft.class_4264;
import net.minecraft.class_437;
import net.minecraft.class_442;
import net.minecraft.class_639;
import net.minecraft.class_642;

import org.lwjgl.glfw.GLFW;

import daldelin.ss.DaldelinSSClient;
import daldelin.ss.spike.replay.SpikeReplayName;
import daldelin.ss.spike.replay.session.ReplaySession;

/**
 * File-based autopilot: the mod watches a file, the agent writes commands into it.
 * Inert unless started with -Dvotivess.autopilot=true.
 *
 * Protocol, dir = <gameDir>/votivess/spike/autopilot:
 *   in.txt   one "id|command" line per command, appended by agent
 *   out.txt  one "id|ok|message" or "id|err|message" line per command
 * Commands: connect/disconnect/cmd/chat/key/close/click/shot/look/tp/
 *   status/rmname/rmdone (static, one call inside a frame, reply at once),
 *   resize/fullscreen (a state machine resolved across poll() calls so a
 *   resize settles before the reply), quit. "key": `key NAME` presses and
 *   releases, with optional SHIFT+/CTRL+ prefixes. rmname: `rmname N TEXT` sets a naming
 *   field (no N = list), `rmbuttons` lists the screen's button labels,
 *   `rmpress SUBSTR` presses the button containing SUBSTR, `rmdone` presses DONE.
 */
public final class SpikeAutopilot {
    private static Path dir;
    private static int consumedLines;
    private static long nextPollNanos;
    /** Set while a command or probe runs; a re-entered poll() does nothing. */
    private static boolean inCommand;

    /**
     * A registered immediate verb. Is allowed to throw — poll() catches
     * it and writes `id|err|message`.
     */
    @FunctionalInterface
    public interface Command {
        String run(String arg) throws Exception;
    }

    /**
     * A registered wait verb (`id|verb args [timeoutMs]`): it only decides when
     * to reply. poll runs once per frame: null = still waiting, anything else =
     * success message; args = the args with the trailing number (if any)
     * stripped as timeout.
     */
    @FunctionalInterface
    public interface Probe {
        String poll(String args) throws Exception;
    }

    private record WaitSpec(Probe probe, long defaultTimeoutMs, Probe timeoutNote) {}

    private static final Map<String, Command> COMMANDS = new ConcurrentHashMap<>();
    private static final Map<String, WaitSpec> WAITS = new ConcurrentHashMap<>();

    private SpikeAutopilot() {}

    public static void register(String verb, Command c) {
        checkVerb(verb);
        // Re-registering replaces the old handler. Removing the name from the other map keeps each
        // verb in exactly one of COMMANDS or WAITS.
        if (COMMANDS.containsKey(verb) || WAITS.containsKey(verb)) {
            DaldelinSSClient.LOG.warn("DaldelinSS autopilot: команда {} зарегистрирована повторно — берём новую", verb);
        }
        WAITS.remove(verb);
        COMMANDS.put(verb, Objects.requireNonNull(c));
    }

    /** Wait verb without a timeout note. */
    public static void registerWait(String verb, Probe p, long defaultTimeoutMs) {
        registerWait(verb, p, defaultTimeoutMs, null);
    }

    /** The timeoutNote appends a descriptive part to a waiter's timeout (it
     * knows what exactly it was waiting for — the autopilot core does not). */
    public static void registerWait(String verb, Probe p, long defaultTimeoutMs, Probe timeoutNote) {
        checkVerb(verb);
        if (COMMANDS.containsKey(verb) || WAITS.containsKey(verb)) {
            DaldelinSSClient.LOG.warn("DaldelinSS autopilot: ожидание {} зарегистрировано повторно — берём новое", verb);
        }
        COMMANDS.remove(verb);
        WAITS.put(verb, new WaitSpec(Objects.requireNonNull(p), Math.max(0, defaultTimeoutMs), timeoutNote));
    }

    private static void checkVerb(String verb) {
        // A verb with whitespace or '|' could never match, because poll() splits the verb at the
        // first space and the id at the first '|'.
        if (verb == null || verb.isEmpty() || verb.chars().anyMatch(Character::isWhitespace) || verb.indexOf('|') >= 0) {
            throw new IllegalArgumentException("глагол автопилота: '" + verb + "'");
        }
    }

    public static void init() {
        // Without this system property, no directory is created and no per-frame callback is
        // registered.
        if (!Boolean.getBoolean("votivess.autopilot")) {
            return;
        }
        dir = FabricLoader.getInstance().getGameDir().resolve("votivess/spike/autopilot");
        try {
            Files.createDirectories(dir);
            // Lines already in in.txt are skipped, not replayed.
            Path in = dir.resolve("in.txt");
            // Lines already present at startup are counted as done, so an old in.txt is never
            // replayed. The count appears in the ready line with id 0.
            consumedLines = Files.exists(in) ? Files.readAllLines(in, StandardCharsets.UTF_8).size() : 0;
            append("0|ok|autopilot ready, skip " + consumedLines);
        } catch (IOException e) {
            DaldelinSSClient.LOG.error("DaldelinSS autopilot: папка", e);
            return;
        }
        // The callback is registered only after the directory and the ready line succeeded. On an
        // I/O failure the autopilot stays off.
        EventRegistration.register(PreRenderCallback.EVENT, SpikeAutopilot::poll);
        DaldelinSSClient.LOG.info("DaldelinSS autopilot: {}", dir);
    }

    /**
     * Runs every frame. Polling stops during a capture in progress
     * (see {@link Workshop#capturing()}).
     */
    private static void poll() {
        // A command or probe may run game code that ends up back in this frame callback. The flag
        // keeps a nested poll() from reading in.txt or starting a second command mid-call.
        if (inCommand) {
            return;
        }
        if (Workshop.capturing()) {
            return;
        }
        long now = System.nanoTime();
        // While a wait or window change is pending, in.txt is not read at all. Later lines stay
        // queued and run strictly in order after the pending reply is written.
        if (pendId != null) {
            pollPending(now); // ждём условие — файл не читаем, команды не берём
            return;
        }
        // 100 ms cadence between reads of in.txt.
        if (now < nextPollNanos) {
            return;
        }
        // in.txt is re-read at most every 100 ms (100,000,000 ns), not every frame.
        nextPollNanos = now + 100_000_000L;
        List<String> lines;
        try {
            Path in = dir.resolve("in.txt");
            if (!Files.exists(in)) {
                return;
            }
            lines = Files.readAllLines(in, StandardCharsets.UTF_8);
        } catch (IOException e) {
            // A read failure, for example while the agent is writing, does not consume a line.
            return; // retried on the next poll
        }
        if (lines.size() <= consumedLines) {
            return;
        }
        // The counter advances before the line is parsed or run, so a blank, malformed or throwing
        // line is consumed once and never retried. Only one line is taken per read, so a burst of
        // five lines takes at least five 100 ms reads, about 0.5 s, to work through.
        String line = lines.get(consumedLines++).trim();
        if (line.isEmpty()) {
            return;
        }
        int bar = line.indexOf('|');
        // A line with no '|' or with '|' at position 0 gets the id "?". The whole line is then
        // treated as the command.
        String id = bar > 0 ? line.substring(0, bar) : "?";
        String command = bar > 0 ? line.substring(bar + 1) : line;
        int sp = command.indexOf(' ');
        String verb = sp < 0 ? command : command.substring(0, sp);
        String rawArgs = sp < 0 ? "" : command.substring(sp + 1);

        // 1. A registered wait verb (`<verb> ... [timeoutMs]`): the reply
        //    resolves over the following frames through the pending state.
        WaitSpec spec = WAITS.get(verb);
        if (spec != null) {
            try {
                startRegisteredWait(id, spec, rawArgs, now);
            } catch (Throwable t) {
                DaldelinSSClient.LOG.error("DaldelinSS autopilot: {}", command, t);
                // startPending may already have set the pending fields before throwing, so they
                // are cleared here; otherwise poll() would keep polling a dead wait.
                endPending();
                append(id + "|err|" + t);
            }
            return;
        }
        // 2. 'resize/fullscreen' — a multi-frame state machine (see below), not a
        //    sync command. A registered command of the same name takes precedence.
        if (!COMMANDS.containsKey(verb) && (verb.equals("resize") || verb.equals("fullscreen"))) {
            try {
                startWindow(id, verb, rawArgs);
            } catch (Throwable t) {
                DaldelinSSClient.LOG.error("DaldelinSS autopilot: {}", command, t);
                endPending();
                append(id + "|err|" + t);
            }
            return;
        }
        // 3. Synchronous command: one call, answer the reply at once.
        inCommand = true;
        try {
            append(id + "|ok|" + run(command));
        } catch (Throwable t) {
            DaldelinSSClient.LOG.error("DaldelinSS autopilot: {}", command, t);
            append(id + "|err|" + t);
        } finally {
            inCommand = false;
        }
    }

    private static String run(String command) throws Exception {
        class_310 mc = class_310.method_1551();
        String verb = command.contains(" ") ? command.substring(0, command.indexOf(' ')) : command;
        String arg = command.contains(" ") ? command.substring(command.indexOf(' ') + 1).trim() : "";
        // Registered commands get the raw, untrimmed remainder after the first space. Built-ins
        // below get a trimmed arg.
        Command registered = COMMANDS.get(verb);
        if (registered != null) {
            return registered.run(
                    command.contains(" ") ? command.substring(command.indexOf(' ') + 1) : "");
        }
        switch (verb) {
            case "connect" -> {
                // Connects directly, without the multiplayer screen.
                // arg = host[:port].
                class_642 info = new class_642("DaldelinSS autopilot", arg, class_642.class_8678.field_45611);
                class_412.method_36877(new class_442(), mc, class_639.method_2950(arg), info, false, null);
                return "connecting " + arg;
            }
            case "disconnect" -> {
                if (mc.field_1687 == null) {
                    return "no world";
                }
                mc.field_1687.method_8525();
                mc.method_18099();
                mc.method_1507(new class_442());
                return "disconnected";
            }
            case "cmd" -> {
                if (mc.method_1562() == null) {
                    return "no network handler";
                }
                // A leading '/' is dropped once, so "/time set day" and "time set day" send the
                // same command.
                String c = arg.startsWith("/") ? arg.substring(1) : arg;
                mc.method_1562().method_45730(c);
                return "sent /" + c;
            }
            case "chat" -> {
                if (mc.method_1562() == null) {
                    return "no network handler";
                }
                mc.method_1562().method_45729(arg);
                return "said";
            }
            case "key" -> {
                return key(mc, arg);
            }

            case "close" -> {
                mc.method_1507(null);
                return "closed";
            }
            case "click" -> {
                class_437 s = mc.field_1755;
                if (s == null) {
                    return "no screen";
                }
                for (class_364 e : s.method_25396()) {
                    // The first widget whose label contains the arg is pressed. The match is
                    // case-sensitive, and an empty arg matches the first button.
                    if (e instanceof class_4264 w && w.method_25369().getString().contains(arg)) {
                        w.method_25306();
                        return "pressed " + w.method_25369().getString();
                    }
                }
                return "no button '" + arg + "' on " + s.getClass().getName();
            }
            case "shot" -> {
                String name = arg.isEmpty() ? "autopilot" : arg;
                class_318.method_22690(
                        mc.field_1697, name + ".png", mc.method_1522(), msg -> {});
                return "screenshots/" + name + ".png";
            }
            case "look" -> {
                if (mc.field_1724 == null) {
                    return "no player";
                }
                // At least two numbers are required. Fewer throw, and the exception becomes an err
                // reply.
                String[] p = arg.split("\\s+");
                mc.field_1724.method_36456(Float.parseFloat(p[0]));
                mc.field_1724.method_36457(Float.parseFloat(p[1]));
                return "look " + arg;
            }
            case "tp" -> {
                if (mc.field_1724 == null) {
                    return "no player";
                }
                // Three coordinates are required. The current yaw and pitch are kept.
                String[] p = arg.split("\\s+");
                mc.field_1724.method_5808(
                        Double.parseDouble(p[0]),
                        Double.parseDouble(p[1]),
                        Double.parseDouble(p[2]),
                        mc.field_1724.method_36454(),
                        mc.field_1724.method_36455());
                return "tp " + arg;
            }
            case "status" -> {
                return status(mc);
            }
            case "screen" -> {
                // Open screen plus the window/layout geometry.
                return describeScreen(mc) + " | " + describeWindow(mc);
            }
            // -- naming screen -----------------------------------------------
            case "rmname" -> {
                if (arg.isEmpty()) {
                    return "fields " + SpikeReplayName.texts();
                }
                String[] p = arg.split("\\s+", 2);
                int i = Integer.parseInt(p[0]);
                String text = p.length > 1 ? p[1] : "";
                boolean ok = SpikeReplayName.setText(i, text);
                return ok ? "field " + i + " = '" + text + "'" : "no field " + i;
            }
            case "cut" -> {
                String[] p = arg.split("\\s+");
                String base = p[0];
                // The piece index defaults to 0.
                int k = p.length > 1 ? Integer.parseInt(p[1]) : 0;
                PieceCutter.submit(base, k);
                return "cut submitted " + base + " #" + k;
            }
            case "cutstatus" -> {
                String base = PieceCutter.currentBase();
                return "busy=" + PieceCutter.busy() + " base=" + base + " progress="
                        + String.format(Locale.ROOT, "%.2f", PieceCutter.progress());
            }
            case "rmbuttons" -> {
                return "buttons " + SpikeReplayName.screenButtonLabels();
            }
            case "rmpress" -> {
                String label = SpikeReplayName.pressInScreen(arg);
                return label == null ? "no button '" + arg + "'" : "pressed " + label;
            }
            // -- starting playback from our code ------------------------------
            case "play" -> {
                File file = new File(mc.field_1697, arg);
                if (!file.isFile()) {
                    return "no file " + file;
                }
                try {
                    ReplayModReplay.instance.startReplay(file);
                    return "replay started " + file.getName();
                } catch (IOException | RuntimeException e) {
                    return "replay failed " + e;
                }
            }
            case "endreplay" -> {
                ReplayHandler handler = ReplayModReplay.instance.getReplayHandler();
                if (handler == null) {
                    return "no replay";
                }
                try {
                    handler.endReplay();
                    return "replay ended";
                } catch (IOException | RuntimeException e) {
                    return "end failed " + e;
                }
            }
            case "rmdone" -> {
                String label = SpikeReplayName.done();
                return label == null ? "no done button" : "pressed " + label;
            }
            // -- QuickEdit ---------------------------------------------------
            case "quick" -> {
                QuickSession.toggle();
                return "toggle";
            }
            case "quicksel" -> {
                QuickSession s = QuickSession.current();
                if (s == null) {
                    return "no session";
                }
                s.select(Integer.parseInt(arg));
                return "select " + arg + " -> " + s.index();
            }
            case "quickedit" -> {
                return QuickDebugScreen.nudgeCrop(QuickSession.current());
            }
            case "quickfile" -> {
                return quickFile();
            }
            case "quickstat" -> {
                return QuickSession.describe();
            }
            // -- editor mouse input ------------------------------------------
            //
            // Coordinates are layout units, converted to GUI coordinates by guiOf().
            case "mclick" -> { // mclick lx ly [right] -> dispatch press+release
                String[] p = arg.split("\\s+");
                // Only the word "right" selects button 1; anything else, or nothing, selects
                // button 0.
                int button = p.length > 2 && p[2].equalsIgnoreCase("right") ? 1 : 0;
                class_437 s = mc.field_1755;
                if (s == null) {
                    return "no screen";
                }
                double gx = guiOf(Integer.parseInt(p[0]));
                double gy = guiOf(Integer.parseInt(p[1]));
                s.method_16014(gx, gy);
                s.method_25402(gx, gy, button);
                s.method_25406(gx, gy, button);
                EditorProbe ed = EditorScreens.current();
                return "click " + p[0] + "," + p[1] + (button == 1 ? " right" : "") + " -> " + editorState()
                        + (ed != null ? " | " + ed.describeMenu() : "");
            }
            case "mdrag" -> { // mdrag lx1 ly1 lx2 ly2 [steps] [shift] -> with optional Shift
                String[] p = arg.split("\\s+");
                class_437 s = mc.field_1755;
                if (s == null) {
                    return "no screen";
                }
                // "shift" is recognised only as the last token. It is removed so that the optional
                // steps value stays at index 4.
                boolean shift = p[p.length - 1].equalsIgnoreCase("shift");
                if (shift) {
                    p = Arrays.copyOf(p, p.length - 1);
                }
                EditorStand.simulateShift(shift);
                double x1 = guiOf(Integer.parseInt(p[0]));
                double y1 = guiOf(Integer.parseInt(p[1]));
                double x2 = guiOf(Integer.parseInt(p[2]));
                double y2 = guiOf(Integer.parseInt(p[3]));
                // The step count is at least 1, which avoids division by zero; the default is 10.
                // With 10 steps from 0 to 100, each move is 10.
                int steps = p.length > 4 ? Math.max(1, Integer.parseInt(p[4])) : 10;
                s.method_16014(x1, y1);
                s.method_25402(x1, y1, 0);
                double px = x1, py = y1;
                for (int i = 1; i <= steps; i++) {
                    double x = x1 + (x2 - x1) * i / steps;
                    double y = y1 + (y2 - y1) * i / steps;
                    s.method_16014(x, y);
                    // The drag deltas are relative to the previous step, not to the start point.
                    s.method_25403(x, y, 0, x - px, y - py);
                    px = x;
                    py = y;
                }
                s.method_25406(x2, y2, 0);
                // Shift is reset after the release so later input is not modified. An exception
                // above skips this reset.
                EditorStand.simulateShift(false);
                EditorProbe ed = EditorScreens.current();
                return "drag " + p[0] + "," + p[1] + " -> " + p[2] + "," + p[3] + " in " + steps + (shift ? " shift" : "") + " -> "
                        + editorState() + (ed != null ? " | " + ed.describeText() : "");
            }
            case "mhold" -> { // mhold lx1 ly1 lx2 ly2 [steps] — press and move, button stays down
                String[] p = arg.split("\\s+");
                class_437 s = mc.field_1755;
                if (s == null) {
                    return "no screen";
                }
                double x1 = guiOf(Integer.parseInt(p[0]));
                double y1 = guiOf(Integer.parseInt(p[1]));
                double x2 = guiOf(Integer.parseInt(p[2]));
                double y2 = guiOf(Integer.parseInt(p[3]));
                int steps = p.length > 4 ? Math.max(1, Integer.parseInt(p[4])) : 10;
                s.method_16014(x1, y1);
                s.method_25402(x1, y1, 0);
                double px = x1, py = y1;
                for (int i = 1; i <= steps; i++) {
                    double x = x1 + (x2 - x1) * i / steps;
                    double y = y1 + (y2 - y1) * i / steps;
                    s.method_16014(x, y);
                    s.method_25403(x, y, 0, x - px, y - py);
                    px = x;
                    py = y;
                }
                // No release is sent here; a later mup must complete the press.
                return "hold " + p[0] + "," + p[1] + " -> " + p[2] + "," + p[3] + " (кнопка зажата, отпустит mup)";
            }
            case "mup" -> { // mup lx ly — only the release (completing the press opened by mhold)
                String[] p = arg.split("\\s+");
                class_437 s = mc.field_1755;
                if (s == null) {
                    return "no screen";
                }
                double x = guiOf(Integer.parseInt(p[0]));
                double y = guiOf(Integer.parseInt(p[1]));
                s.method_25406(x, y, 0);
                return "up " + p[0] + "," + p[1];
            }
            case "toast" -> {
                class_370.method_27024(
                        mc.method_1566(),
                        class_370.class_9037.field_47588,
                        class_2561.method_43470("DaldelinSS"),
                        arg.isEmpty() ? null : class_2561.method_43470(arg));
                return "toast";
            }
            case "quit" -> {
                mc.method_1592();
                return "stopping";
            }
            case "stop" -> {
                // Stops the client directly on the main thread.
                mc.method_18858(mc::method_1490);
                return "stopping directly";
            }
            default -> {
                return "unknown verb " + verb;
            }
        }
    }

    // ---------------------------------------------------------------------
    // Waits: multi-frame commands, replied with `id|ok|...` or
    // `id|err|timeout ...` during the following frames; poll() never blocks.
    // ---------------------------------------------------------------------

    /** An active multi-frame command (a wait or a window change). */
    private static String pendId;
    private static Probe pendProbe;
    private static String pendArgs;
    private static long pendUntil;
    private static long pendTimeoutMs;
    private static Supplier<String> pendTimeoutNote;
    /** The probe's own timeout note (registered wait verb) — computed lazily,
     *  on a timeout, from the same args the probe got. */
    private static Probe pendArgsNote;

    /**
     * Arm a registered wait verb. Strip the trailing number (if any) from
     * rawArgs as timeout; otherwise the verb's default timeout applies.
     */
    private static void startRegisteredWait(String id, WaitSpec spec, String rawArgs, long now) {
        String a = rawArgs.trim();
        long timeoutMs = spec.defaultTimeoutMs();
        int sp = a.lastIndexOf(' ');
        String last = sp < 0 ? a : a.substring(sp + 1);
        // A trailing all-digit token of up to 9 digits is always taken as the timeout, even if the
        // probe meant it as data. "foo bar 2500" gives args "foo bar" and 2500 ms. "2500" alone
        // gives args "" and 2500 ms. The 9-digit cap keeps Long.parseLong and the nanosecond
        // product below from overflowing: at most 999,999,999 ms, about 1e18 ns.
        if (!last.isEmpty() && last.length() <= 9 && last.chars().allMatch(ch -> ch >= '0' && ch <= '9')) {
            timeoutMs = Long.parseLong(last);
            a = sp < 0 ? "" : a.substring(0, sp).trim();
        }
        // The probe's own note is stored here because startPending does not touch it; startPending
        // only resets the supplier note to null for registered waits.
        pendArgsNote = spec.timeoutNote();
        startPending(id, spec.probe(), a, timeoutMs, null, now);
    }

    private static void startPending(
            String id, Probe probe, String args, long timeoutMs, Supplier<String> timeoutNote, long now) {
        pendId = id;
        pendProbe = probe;
        pendArgs = args;
        pendTimeoutMs = timeoutMs;
        // The deadline is in System.nanoTime units. For example, 5000 ms gives now + 5,000,000,000
        // ns.
        pendUntil = now + timeoutMs * 1_000_000L;
        pendTimeoutNote = timeoutNote;
        // Probe right away: if the condition already holds, the same frame answers.
        pollPending(now);
    }

    private static void pollPending(long now) {
        // The id is captured first because endPending() clears pendId before the reply is
        // appended.
        String id = pendId; // endPending zeroes fields, capture id before calling
        // The flag is cleared in finally, so a throwing probe cannot leave polling blocked
        // forever.
        inCommand = true; // probes run game code too
        String res;
        try {
            res = pendProbe.poll(pendArgs);
        } catch (Throwable t) {
            DaldelinSSClient.LOG.error("DaldelinSS autopilot: ожидание {}", id, t);
            endPending();
            append(id + "|err|" + t);
            return;
        } finally {
            inCommand = false;
        }
        if (res != null) {
            endPending();
            append(id + "|ok|" + res);
        } else if (now >= pendUntil) {
            String note = "";
            // The supplier note, used for window changes, wins over the registered probe note. A
            // note that itself throws is reported as its exception text rather than failing the
            // reply.
            if (pendTimeoutNote != null || pendArgsNote != null) {
                try {
                    note = " " + (pendTimeoutNote != null ? pendTimeoutNote.get() : pendArgsNote.poll(pendArgs));
                } catch (Throwable t) {
                    note = " " + t;
                }
            }
            // The timeout value is copied before endPending() so it can appear in the reply.
            long ms = pendTimeoutMs;
            endPending();
            append(id + "|err|timeout " + ms + " мс" + note);
        }
    }

    private static void endPending() {
        pendId = null;
        pendProbe = null;
        pendArgs = null;
        pendTimeoutNote = null;
        pendArgsNote = null;
    }

    // ---------------------------------------------------------------------
    // Window settle state machine — the state lives in the WindowSettle object:
    // request in the current frame → poll the window state later, reply only when stable.
    // ---------------------------------------------------------------------

    private static final int WINDOW_STABLE_FRAMES = 3;
    private static final long WINDOW_MIN_MS = 150L;
    private static final long WINDOW_MISMATCH_MS = 1000L;
    private static final long WINDOW_TIMEOUT_MS = 5000L;

    /**
     * "resize W H" / "fullscreen [on|off]" → settle machine: (1) apply on the
     * main thread, (2) re-read the actual window size/fullscreen each frame,
     * (3) reply once the framebuffer size is unchanged for WINDOW_STABLE_FRAMES
     * consecutive frames. A timeout replies with the window's actual state.
     */
    private static void startWindow(String id, String verb, String rawArgs) {
        class_310 mc = class_310.method_1551();
        String a = rawArgs.trim();
        WindowSettle settle;
        if (verb.equals("resize")) {
            String[] p = a.split("\\s+");
            if (p.length != 2) {
                throw new IllegalArgumentException("resize <w> <h>");
            }
            int w = Integer.parseInt(p[0]);
            int h = Integer.parseInt(p[1]);
            if (w < 1 || h < 1) {
                throw new IllegalArgumentException("resize: размер " + w + "x" + h);
            }
            settle = new WindowSettle(mc, w, h, null);
            // The change is queued to run later. Until apply() runs, settle.poll returns null, so
            // the wait cannot finish on a stale size.
            mc.method_18858(() -> settle.apply(() -> resizeWindow(mc, w, h)));
        } else { // fullscreen [on|off]
            boolean on =
                    switch (a.toLowerCase(Locale.ROOT)) {
                        // With no argument, the current fullscreen state is flipped.
                        case "" -> !mc.method_22683().method_4498();
                        case "on" -> true;
                        case "off" -> false;
                        default -> throw new IllegalArgumentException("fullscreen [on|off]");
                    };
            settle = new WindowSettle(mc, 0, 0, on);
            mc.method_18858(() -> settle.apply(() -> setFullscreen(mc, on)));
        }
        // The window wait uses a fixed 5000 ms timeout. Its timeout note is the live window
        // geometry.
        startPending(id, settle::poll, "", WINDOW_TIMEOUT_MS, () -> describeWindow(mc), System.nanoTime());
    }

    /** The actual fullscreen flip. */
    private static void setFullscreen(class_310 mc, boolean on) {
        class_1041 w = mc.method_22683();
        if (w.method_4498() != on) {
            w.method_4500();
        }
        // The option is set from the window's state after the toggle, not from the requested
        // value.
        mc.field_1690.method_42447().method_41748(w.method_4498()); // keep the option in sync
    }

    /**
     * Actual resize: leave fullscreen first, restore a maximized window,
     * then set the size.
     */
    private static void resizeWindow(class_310 mc, int w, int h) {
        class_1041 win = mc.method_22683();
        // Fullscreen is left first, because the size is set on the windowed state.
        if (win.method_4498()) {
            setFullscreen(mc, false);
        }
        long handle = win.method_4490();
        if (GLFW.glfwGetWindowAttrib(handle, GLFW.GLFW_MAXIMIZED) == GLFW.GLFW_TRUE) {
            GLFW.glfwRestoreWindow(handle);
        }
        GLFW.glfwSetWindowSize(handle, w, h);
    }

    private static final class WindowSettle {
        private final class_310 mc;
        // Expected size: w<=0 means fullscreen branch (size is not checked).
        private final int wantW;
        private final int wantH;
        private final Boolean wantFullscreen; // null → did not touch fullscreen
        private boolean applied; // action ran
        private long appliedAt; // System.nanoTime() at apply
        private Throwable error; // the action threw this
        private int lastW = -1, lastH = -1, stable;

        WindowSettle(class_310 mc, int wantW, int wantH, Boolean wantFullscreen) {
            this.mc = mc;
            this.wantW = wantW;
            this.wantH = wantH;
            this.wantFullscreen = wantFullscreen;
        }

        void apply(Runnable action) {
            try {
                action.run();
            } catch (Throwable t) {
                // The error is kept so that the next poll() throws it, and pollPending turns it
                // into an err reply.
                error = t; // reported by poll()
            }
            applied = true;
            appliedAt = System.nanoTime();
        }

        /**
         * Null — still settling. String — the stable window's state after
         * WINDOW_STABLE_FRAMES frames (a mismatch with the request is included),
         * or an exception if the action failed.
         */
        String poll(String ignore) throws Exception {
            if (!applied) {
                return null;
            }
            if (error != null) {
                throw new IllegalStateException("окно не изменено: " + error, error);
            }
            class_1041 w = mc.method_22683();
            int fw = w.method_4489();
            int fh = w.method_4506();
            // The first frame after apply records the size with stable = 0. Three more equal
            // frames are needed, so at least four polls and 150 ms pass before any reply.
            if (fw == lastW && fh == lastH) {
                stable++;
            } else {
                stable = 0;
                lastW = fw;
                lastH = fh;
            }
            long ms = (System.nanoTime() - appliedAt) / 1_000_000L;
            if (stable < WINDOW_STABLE_FRAMES || ms < WINDOW_MIN_MS) {
                return null;
            }
            // This check runs only for a fullscreen request. A resize passes null and skips it.
            if (wantFullscreen != null && w.method_4498() != wantFullscreen) {
                return null; // the toggle has not reached the window's flags yet
            }
            // wantW <= 0 marks the fullscreen branch, where the window size is not compared.
            boolean sizeOk = wantW <= 0 || (w.method_4480() == wantW && w.method_4507() == wantH);
            // A size mismatch is reported only after WINDOW_MISMATCH_MS.
            if (!sizeOk && ms < WINDOW_MISMATCH_MS) {
                return null;
            }
            return (sizeOk
                            ? ""
                            : "просили " + wantW + "x" + wantH + ", вышло ")
                    + describeWindow(mc)
                    + " | "
                    + describeScreen(mc)
                    + " | "
                    + ms
                    + " мс";
        }
    }

    /**
     * Window geometry: framebuffer, window and scaled GUI size, GUI scale,
     * fullscreen flag and the VssLayout field/mode.
     */
    private static String describeWindow(class_310 mc) {
        class_1041 w = mc.method_22683();
        return "fb="
                + w.method_4489()
                + "x"
                + w.method_4506()
                + " win="
                + w.method_4480()
                + "x"
                + w.method_4507()
                + " gui="
                + w.method_4486()
                + "x"
                + w.method_4502()
                + String.format(Locale.ROOT, "@%.0f", w.method_4495())
                + " S="
                + VssLayout.scale()
                + " field="
                + VssLayout.width()
                + "x"
                + VssLayout.height()
                + "u mode="
                + (VssLayout.full() ? "full" : "small")
                + " fullscreen="
                + w.method_4498();
    }

    /**
     * Which screen is open, whether it is ours, and the current overlay.
     */
    private static String describeScreen(class_310 mc) {
        class_437 s = mc.field_1755;
        return "screen="
                + (s == null
                        ? "null"
                        : s.getClass().getName())
                + " vss="
                + VssScreen.isOurs(s)
                + " overlay="
                + (mc.method_18506() == null ? "null" : mc.method_18506().getClass().getName());
    }


    /** GUI coordinate of the centre of layout unit u. */
    private static double guiOf(int u) {
        // The result is the centre of the unit, scaled. For example, u = 10 at matrixScale 2 gives
        // 21.0.
        return (u + 0.5) * VssLayout.matrixScale();
    }

    /** A short line describing the editor frame state. */
    private static String editorState() {
        return EditorStand.frameState();
    }

    /**
     * Synthesizes a key press and release through the keyboard handler.
     * SHIFT+/CTRL+ prefixes add modifiers (CTRL maps to the command key on macOS).
     * With an editor open, the reply includes the editor state.
     */
    private static String key(class_310 mc, String arg) {
        String a = arg.toUpperCase(Locale.ROOT);
        int mods = 0;
        // The prefixes may come in any order and may repeat. "ctrl+shift+a" is upper-cased first,
        // giving SHIFT and CTRL on key A.
        while (true) {
            if (a.startsWith("SHIFT+")) {
                mods |= GLFW.GLFW_MOD_SHIFT;
                a = a.substring(6);
            } else if (a.startsWith("CTRL+")) {
                mods |= class_310.field_1703
                        ? GLFW.GLFW_MOD_SUPER
                        : GLFW.GLFW_MOD_CONTROL;
                a = a.substring(5);
            } else {
                break;
            }
        }
        int code;
        try {
            // The key name must match a GLFW_KEY_ constant after upper-casing, for example "enter"
            // becomes GLFW_KEY_ENTER. Any other name gives "unknown key".
            code = GLFW.class.getField("GLFW_KEY_" + a).getInt(null);
        } catch (ReflectiveOperationException e) {
            return "unknown key " + arg;
        }
        long window = mc.method_22683().method_4490();
        int scancode = GLFW.glfwGetKeyScancode(code);
        mc.field_1774.method_1466(window, code, scancode, GLFW.GLFW_PRESS, mods);
        mc.field_1774.method_1466(window, code, scancode, GLFW.GLFW_RELEASE, mods);
        // Any modifier other than Shift, including the command key, is reported as "+ctrl".
        String res = "key " + a + ((mods & GLFW.GLFW_MOD_SHIFT) != 0 ? " +shift" : "") + ((mods & ~GLFW.GLFW_MOD_SHIFT) != 0 ? " +ctrl" : "");
        EditorProbe ed = EditorScreens.current();
        return ed != null ? res + " -> " + editorState() + " | " + ed.editorState() : res;
    }

    /**
     * The last quick session's entry read from the project file (not from memory):
     * crop, "updated" and the file's mtime.
     */
    private static String quickFile() {
        String base = QuickSession.lastBase();
        int n = QuickSession.lastN();
        if (base == null) {
            return "no session yet";
        }
        Path file = ProjectStore.file(base);
        if (!Files.isRegularFile(file)) {
            return "no file " + file;
        }
        try {
            JsonObject o =
                    JsonParser.parseString(Files.readString(file, StandardCharsets.UTF_8))
                            .getAsJsonObject();
            JsonElement snap = o.has("bySnap")
                    ? o.getAsJsonObject("bySnap").get(String.valueOf(n))
                    : null;
            String crop = snap != null && snap.isJsonObject() && snap.getAsJsonObject().has("quick")
                    ? String.valueOf(snap.getAsJsonObject().getAsJsonObject("quick").get("crop"))
                    : "none";
            return base + " n=" + n + " crop=" + crop
                    + " updated=" + o.get("updated") + " mtime="
                    + Files.getLastModifiedTime(file).toMillis();
        } catch (IOException | RuntimeException e) {
            return "read failed " + e;
        }
    }

    private static String status(class_310 mc) {
        StringBuilder sb = new StringBuilder();
        sb.append("screen=")
                .append(mc.field_1755 == null ? "null" : mc.field_1755.getClass().getName());
        sb.append(" world=").append(mc.field_1687 != null);
        if (mc.field_1724 != null) {
            sb.append(String.format(Locale.ROOT, " pos=%.1f,%.1f,%.1f yaw=%.0f pitch=%.0f",
                    mc.field_1724.method_23317(), mc.field_1724.method_23318(), mc.field_1724.method_23321(),
                    mc.field_1724.method_36454(), mc.field_1724.method_36455()));
        }
        sb.append(" fps=").append(mc.method_47599());
        sb.append(" win=")
                .append(mc.method_22683().method_4489())
                .append('x')
                .append(mc.method_22683().method_4506());
        sb.append(" replay=").append(ReplayModReplay.instance.getReplayHandler() != null);
        sb.append(" session=[").append(ReplaySession.status()).append(']');
        if (mc.field_1755 != null) {
            sb.append(" buttons=[");
            for (class_364 e : mc.field_1755.method_25396()) {
                if (e instanceof class_4264 w) {
                    sb.append(w.method_25369().getString()).append(';');
                }
            }
            sb.append(']');
        }
        // Newlines are removed so each reply stays on one out.txt line.
        return sb.toString().replace('\n', ' ');
    }

    /**
     * Every reply is one line ending in '\n'. Embedded newlines become spaces.
     */
    private static void append(String line) {
        try {
            Files.writeString(
                    dir.resolve("out.txt"),
                    line.replace('\n', ' ') + "\n",
                    StandardCharsets.UTF_8,
                    StandardOpenOption.CREATE,
                    StandardOpenOption.APPEND);
        } catch (IOException e) {
            // A failure writing out.txt is ignored.
        }
    }
}
