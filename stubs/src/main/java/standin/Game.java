// Stand-in for the Minecraft client's main (host, not served by any registry): runs inside the
// transforming class loader; opens the window, initialises the hosts and the mod's client
// entrypoints, opens the title screen and runs the game loop, reading typed commands from standard
// input, one a line. Each answer is printed as lines starting with "= " and closed by "=.".
package standin;

import com.mojang.blaze3d.systems.RenderSystem;
import com.replaymod.core.ReplayMod;
import com.terraformersmc.modmenu.api.ModMenuApi;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.LinkedBlockingQueue;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.screen.v1.Screens;
import net.fabricmc.loader.api.FabricLoader;
import net.irisshaders.iris.Iris;
import net.minecraft.class_1011;
import net.minecraft.class_310;
import net.minecraft.class_318;
import net.minecraft.class_320;
import net.minecraft.class_332;
import net.minecraft.class_339;
import net.minecraft.class_412;
import net.minecraft.class_437;
import net.minecraft.class_442;
import net.minecraft.class_639;
import net.minecraft.class_642;

import org.lwjgl.glfw.GLFW;

public final class Game {
    private static final long TICK_NS = 50_000_000L;
    private static final LinkedBlockingQueue<String> INPUT = new LinkedBlockingQueue<>();
    private static final List<ModMenuApi> MOD_MENU = new ArrayList<>();

    private static class_310 mc;
    private static long ticks;
    /** Tick count a running "wait" is waiting for, or -1. */
    private static long waitUntil = -1;

    private Game() {
    }

    public static void run(String[] args, List<String> client, List<String> modmenu) throws Exception {
        ClassLoader loader = Game.class.getClassLoader();
        String user = Launcher.option(args, "--username", "Player");
        int w = Integer.parseInt(Launcher.option(args, "--width", "1280"));
        int h = Integer.parseInt(Launcher.option(args, "--height", "720"));
        File gameDir = FabricLoader.getInstance().getGameDir().toFile();
        mc = new class_310(gameDir, w, h, new class_320(user,
                UUID.nameUUIDFromBytes(("OfflinePlayer:" + user).getBytes(StandardCharsets.UTF_8))));

        // The hosts first, as their mods load before this one.
        ReplayMod.init();
        new Iris().onInitializeClient();
        for (String name : client) {
            ((ClientModInitializer) Launcher.create(loader, name)).onInitializeClient();
        }
        for (String name : modmenu) {
            MOD_MENU.add((ModMenuApi) Launcher.create(loader, name));
        }
        mc.start();
        System.out.println("standin: title screen open; commands on standard input");

        Thread reader = new Thread(Game::readInput, "standin-input");
        reader.setDaemon(true);
        reader.start();

        long next = System.nanoTime();
        while (mc.isRunning()) {
            long now = System.nanoTime();
            int steps = 0;
            while (now - next >= 0 && steps++ < 10) {
                mc.tickStep();
                ticks++;
                next += TICK_NS;
            }
            mc.frameStep();
            if (waitUntil >= 0 && ticks >= waitUntil) {
                waitUntil = -1;
                answer(List.of("ticks " + ticks));
            }
            String line;
            while (waitUntil < 0 && mc.isRunning() && (line = INPUT.poll()) != null) {
                command(line.trim());
            }
        }
        mc.method_1490();
        System.out.println("standin: stopped");
        System.exit(0);
    }

    private static void readInput() {
        try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
            String line;
            while ((line = in.readLine()) != null) {
                INPUT.add(line);
            }
        } catch (Exception e) {
            System.out.println("standin: input closed: " + e);
        }
    }

    private static void answer(List<String> lines) {
        StringBuilder sb = new StringBuilder();
        for (String l : lines) {
            sb.append("= ").append(l).append('\n');
        }
        sb.append("=.");
        System.out.println(sb);
    }

    private static void command(String line) {
        if (line.isEmpty()) {
            return;
        }
        String[] a = line.split("\\s+");
        String rest = line.length() > a[0].length() ? line.substring(a[0].length()).trim() : "";
        List<String> out = new ArrayList<>();
        try {
            switch (a[0]) {
                case "key" -> key(a, out);
                case "type" -> {
                    for (int cp : rest.codePoints().toArray()) {
                        mc.field_1774.method_1457(window(), cp, 0);
                    }
                    out.add("typed " + rest.length());
                }
                case "click" -> click(Double.parseDouble(a[1]), Double.parseDouble(a[2]),
                        a.length > 3 && a[3].equals("right") ? 1 : 0, out);
                case "drag" -> drag(Double.parseDouble(a[1]), Double.parseDouble(a[2]),
                        Double.parseDouble(a[3]), Double.parseDouble(a[4]), out);
                case "scroll" -> {
                    move(Double.parseDouble(a[1]), Double.parseDouble(a[2]));
                    mc.field_1729.method_1598(window(), 0, Double.parseDouble(a[3]));
                    out.add("scrolled");
                }
                case "join" -> {
                    String address = a.length > 1 ? a[1] : "localhost";
                    class_412.method_36877(new class_442(), mc, class_639.method_2950(address),
                            new class_642("Stand-in server", address, class_642.class_8678.field_45611), false, null);
                    out.add("joined " + address + ": world " + (mc.field_1687 != null));
                }
                case "leave" -> {
                    mc.method_18099();
                    out.add("left: world " + (mc.field_1687 != null));
                }
                case "chat" -> {
                    if (mc.method_1562() == null) {
                        throw new IllegalStateException("not connected");
                    }
                    if (rest.startsWith("/")) {
                        mc.method_1562().method_45730(rest.substring(1));
                    } else {
                        mc.method_1562().method_45729(rest);
                    }
                    out.add("sent");
                }
                case "wait" -> {
                    waitUntil = ticks + Long.parseLong(a[1]);
                    return;
                }
                case "screen" -> screen(out);
                case "png" -> png(Path.of(a[1]), out);
                case "modmenu" -> {
                    class_437 parent = mc.field_1755;
                    for (ModMenuApi api : MOD_MENU) {
                        mc.method_1507(api.getModConfigScreenFactory().create(parent));
                    }
                    out.add("screen " + name(mc.field_1755));
                }
                case "quit" -> {
                    mc.method_1592();
                    out.add("quit: running " + mc.isRunning());
                }
                default -> throw new IllegalArgumentException(
                        "key|type|click|drag|scroll|join|leave|chat|wait|screen|png|modmenu|quit");
            }
        } catch (Throwable t) {
            out.add("error " + t);
        }
        answer(out);
    }

    private static long window() {
        return mc.method_22683().method_4490();
    }

    /** key NAME [shift] [ctrl]: a press and a release, as GLFW reports them. */
    private static void key(String[] a, List<String> out) throws Exception {
        String name = a[1].toUpperCase(Locale.ROOT);
        int code = GLFW.class.getField("GLFW_KEY_" + name).getInt(null);
        int mods = 0;
        for (int i = 2; i < a.length; i++) {
            mods |= switch (a[i]) {
                case "shift" -> GLFW.GLFW_MOD_SHIFT;
                case "ctrl" -> GLFW.GLFW_MOD_CONTROL;
                case "alt" -> GLFW.GLFW_MOD_ALT;
                default -> throw new IllegalArgumentException("shift|ctrl|alt");
            };
        }
        int scancode = GLFW.glfwGetKeyScancode(code);
        // Only key press and release are sent, so a printable key puts no character into a text
        // field; a real GLFW window also reports a char event for such keys, which the type
        // command sends here instead.
        mc.field_1774.method_1466(window(), code, scancode, GLFW.GLFW_PRESS, mods);
        mc.field_1774.method_1466(window(), code, scancode, GLFW.GLFW_RELEASE, mods);
        out.add("pressed " + name + (mods == 0 ? "" : " mods " + mods));
    }

    /** Moves the cursor to a point in scaled GUI units. */
    private static void move(double x, double y) {
        double s = mc.method_22683().method_4495();
        mc.field_1729.method_1600(window(), x * s, y * s);
    }

    private static void click(double x, double y, int button, List<String> out) {
        move(x, y);
        mc.field_1729.method_1601(window(), button, GLFW.GLFW_PRESS, 0);
        mc.field_1729.method_1601(window(), button, GLFW.GLFW_RELEASE, 0);
        out.add("clicked " + x + " " + y + " on " + name(mc.field_1755));
    }

    /** drag X1 Y1 X2 Y2: the left button pressed at the first point, moved in steps, released at the second. */
    private static void drag(double x1, double y1, double x2, double y2, List<String> out) {
        move(x1, y1);
        mc.field_1729.method_1601(window(), 0, GLFW.GLFW_PRESS, 0);
        for (int i = 1; i <= 8; i++) {
            move(x1 + (x2 - x1) * i / 8, y1 + (y2 - y1) * i / 8);
        }
        mc.field_1729.method_1601(window(), 0, GLFW.GLFW_RELEASE, 0);
        out.add("dragged to " + x2 + " " + y2 + " on " + name(mc.field_1755));
    }

    private static void screen(List<String> out) {
        class_437 s = mc.field_1755;
        out.add("screen " + name(s) + " world " + (mc.field_1687 != null));
        if (s != null) {
            for (class_339 b : Screens.getButtons(s)) {
                out.add(String.format(Locale.ROOT, "button \"%s\" at %d %d size %d %d%s",
                        b.method_25369().getString(), b.method_46426(), b.method_46427(),
                        b.method_25368(), b.method_25364(), b.field_22763 ? "" : " inactive"));
            }
        }
        for (class_332.DrawnText t : class_332.lastFrameTexts()) {
            out.add(String.format(Locale.ROOT, "text \"%s\" at %d %d color %08x", t.text(), t.x(), t.y(), t.color()));
        }
    }

    private static void png(Path file, List<String> out) throws Exception {
        RenderSystem.assertOnRenderThread();
        try (class_1011 img = class_318.method_1663(mc.method_1522())) {
            img.method_4314(file);
        }
        out.add("saved " + file.toAbsolutePath());
    }

    private static String name(class_437 s) {
        return s == null ? "none" : s.getClass().getName();
    }
}
