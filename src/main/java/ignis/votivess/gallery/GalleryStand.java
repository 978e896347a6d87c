/*
 * Registers SpikeAutopilot commands that drive an open GalleryScreen: reporting state and cards,
 * opening a snapshot, deleting, menu picks, full-file deletion and imports by path. All commands
 * except gopen fetch the current gallery first and throw IllegalStateException when none is open;
 * bad arguments throw IllegalArgumentException, or NumberFormatException from Integer.parseInt.
 * gimport, gopen and a gmenu item pick are queued through class_310.method_1551().method_18858 and
 * their outcome is only logged, so the returned text just says what was scheduled.
 */
package ignis.votivess.gallery;

import ignis.votivess.DaldelinSS;
import ignis.votivess.core.BetaGate;
import ignis.votivess.core.VersionGate;
import ignis.votivess.ui.gallery.GalleryScreen;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.minecraft.class_310;
import net.minecraft.class_437;

import daldelin.ss.spike.SpikeAutopilot;

/**
 * Спайк-команды стенда галереи. Действия выполняются на render-thread и
 * возвращаются сразу, итог — в журнале и через gstate. Неверные параметры — исключение.
 */
final class GalleryStand {
    private GalleryStand() {
    }

    static void register() {
        SpikeAutopilot.register("gstate", args -> screen().describeState());
        SpikeAutopilot.register("gcards", args -> screen().describeCards());
        SpikeAutopilot.register("gopen", GalleryStand::gopen);
        SpikeAutopilot.register("gdelete", GalleryStand::gdelete);
        SpikeAutopilot.register("gmenu", GalleryStand::gmenu);
        // Full deletion is confirmed only when the trimmed argument is exactly "yes".
        SpikeAutopilot.register("gfull", args -> screen().standDeleteFull(args.trim().equals("yes")));
        SpikeAutopilot.register("gimport", GalleryStand::gimport);
    }

    /** gimport <путь>[|<путь>…] — импорт по путям без диалогов. */
    private static String gimport(String raw) {
        List<Path> paths = new ArrayList<>();
        // Paths are separated by |, each trimmed, and blank pieces are dropped, so "a| |b" yields
        // two paths.
        for (String p : raw.split("\\|")) if (!p.isBlank()) paths.add(Path.of(p.trim()));
        if (paths.isEmpty()) throw new IllegalArgumentException("gimport <путь>[|<путь>…]");
        // Fetched before queuing so a closed gallery fails at once; the queued task uses this
        // captured screen.
        GalleryScreen g = screen();
        class_310.method_1551().method_18858(
                () -> DaldelinSS.LOG.info("DaldelinSS gallery: стенд gimport — {}", g.standImport(paths)));
        return "import of " + paths.size() + " scheduled; итог — gstate import=, дальше quickstat";
    }

    /** gmenu <base> <n> [пункт] — без пункта только описание меню. */
    private static String gmenu(String raw) {
        String[] p = args(raw, 2, "gmenu <base> <n> [пункт]");
        // Words after n are rejoined with single spaces into one item name; "gmenu abc 3 x y"
        // gives item "x y".
        String item = p.length > 2 ? String.join(" ", Arrays.copyOfRange(p, 2, p.length)) : null;
        GalleryScreen g = screen();
        String r = g.standMenu(p[0], Integer.parseInt(p[1]));
        // A "loading" answer becomes an exception so the caller retries once data has been read.
        if (r.equals("loading")) throw new IllegalStateException("галерея ещё читает данные — повтори gmenu");
        if (item == null) return r;
        class_310.method_1551().method_18858(
                () -> DaldelinSS.LOG.info("DaldelinSS gallery: стенд gmenu — {}", g.standPick(item)));
        return r + " | «" + item + "» scheduled; итог — gstate last=, copy=, notice=";
    }

    private static GalleryScreen screen() {
        GalleryScreen g = GalleryScreen.current();
        if (g == null) {
            // The message names the class of the screen that is open instead, or null.
            class_437 s = class_310.method_1551().field_1755;
            throw new IllegalStateException("галерея не открыта (экран "
                    + (s == null ? "null" : s.getClass().getName()) + ")");
        }
        return g;
    }

    private static String[] args(String raw, int min, String usage) {
        // Empty input trims to "", which splits into a single empty element and is rejected here.
        String[] p = raw.trim().split("\\s+");
        if (p.length < min || p[0].isEmpty()) throw new IllegalArgumentException(usage);
        return p;
    }

    /**
     * gopen <base> <n> — двойной клик по карточке. Если галерея ещё не открыта,
     * открывает её с фокусом на снимке; клик — после чтения данных.
     */
    private static String gopen(String raw) {
        String[] p = args(raw, 2, "gopen <base> <n>");
        String base = p[0];
        int n = Integer.parseInt(p[1]);
        // Reports MARK_ONLY when the beta gate passes but the version gate does not.
        if (!BetaGate.allowed() || !VersionGate.full())
            throw new IllegalStateException("галерея не откроется: " + (BetaGate.allowed() ? "MARK_ONLY" : "небета"));
        // Computed now only for the reply text; the queued task checks again because the screen
        // may change before it runs.
        boolean opening = GalleryScreen.current() == null;
        class_310.method_1551().method_18858(() -> {
            GalleryScreen g = GalleryScreen.current();
            // Opens with focus on the requested snapshot and then rereads current; if it is still
            // null the task logs and stops.
            if (g == null) {
                GalleryScreen.open(new GalleryScreen.Focus(base, n, null, false));
                g = GalleryScreen.current();
            }
            if (g == null) {
                DaldelinSS.LOG.warn("DaldelinSS gallery: стенд gopen — галерея не открылась");
                return;
            }
            DaldelinSS.LOG.info("DaldelinSS gallery: стенд gopen — {}", g.standOpenWhenReady(base, n));
        });
        return "double-click #" + n + " on " + base + " scheduled"
                + (opening ? " (галерея открывается, клик — после чтения)" : "")
                + "; итог — gstate last=, дальше wwait READY";
    }

    private static String gdelete(String raw) {
        String[] p = args(raw, 2, "gdelete <base> <n> [yes]");
        // Deletion is confirmed only when a third argument equal to "yes" is present.
        String r = screen().standDelete(p[0], Integer.parseInt(p[1]),
                p.length > 2 && p[2].equals("yes"));
        if (r.equals("loading")) throw new IllegalStateException("галерея ещё читает данные — повтори gdelete");
        // The hint to check gstate is added only for results starting with "confirmed" or equal to
        // "forget".
        return r + (r.startsWith("confirmed") || r.equals("forget")
                ? " (итог: gstate delete=)" : "");
    }
}
