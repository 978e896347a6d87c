/*
 * Runs a test bench of client commands under "vss frame". The bench exports frames with text
 * overlays and checks each exported PNG byte by byte against previews rendered in GL at GUI scales
 * 1, 2 and 3. A compare or workshop run first fills a Run on the io thread with a queue of cases
 * and the text lines and groups. It then hands back through mc.method_18858 to start the first
 * case. Each export's callback checks the PNG on the io thread, posts the verdict back and calls
 * run.next, so cases go one at a time until the queue is empty and finishRun writes summary.tsv.
 * The glyphs command separately dumps per-codepoint advances to glyphs.tsv.
 */
package ignis.votivess.frame;

import static net.fabricmc.fabric.api.client.command.v2.ClientCommandManager.literal;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.platform.TextureUtil;
import com.mojang.blaze3d.systems.RenderSystem;

import ignis.votivess.DaldelinSS;
import ignis.votivess.core.SsPaths;
import ignis.votivess.core.SsThreads;
import ignis.votivess.logs.LogIndex;
import ignis.votivess.logs.LogSession;
import ignis.votivess.model.ProjectLog;
import ignis.votivess.model.ProjectState;
import ignis.votivess.quick.QuickFrameStore;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback;
import net.minecraft.class_1044;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3300;
import net.minecraft.class_6367;

import org.lwjgl.opengl.GL11C;
import org.lwjgl.opengl.GL13C;
import org.lwjgl.opengl.GL15C;
import org.lwjgl.opengl.GL21C;
import org.lwjgl.opengl.GL30C;
import org.lwjgl.system.MemoryUtil;

/**
 * Стенд сверки текста в экспорте кадра, команды {@code /vss frame ...}.
 *
 * <ul>
 *   <li>{@code glyphs} — таблица ширин символов в {@code glyphs.tsv};</li>
 *   <li>{@code compare} — сверка PNG последнего быстрого кадра за сегодня с превью по масштабам GUI;</li>
 *   <li>{@code compare synth} — то же на синтетических кадрах разных разрешений;</li>
 *   <li>{@code compare synth ws}, {@code ... crisp}, {@code ... crisp plain} — экспорт мастерской
 *       на синтетических кадрах.</li>
 * </ul>
 */
public final class FrameSpike {
    /**
     * Holds only static members and is never instantiated.
     */
    private FrameSpike() {}

    /** Масштабы GUI, на которые сверяется каждый кадр. */
    private static final int[] GUI_SCALES = {1, 2, 3};

    /** Стенное время для синтетических кадров — чтобы метаданные не зависели от часов. */
    private static final long SYNTH_WALL = 1_789_654_868_450L;

    /** Идентификатор, под которым кадр регистрируется как текстура для превью. */
    private static final class_2960 CAPTURE_ID = class_2960.method_60655("votivess", "spike/frame_capture");

    public static void register() {
        // The command tree nests compare → synth → ws → crisp → plain, and every node is
        // executable on its own, so each longer path selects a more specific run; every handler
        // returns 1.
        ClientCommandRegistrationCallback.EVENT.register((dispatcher, access) -> dispatcher.register(literal("vss")
                .then(literal("frame")
                        .then(literal("glyphs").executes(c -> {
                            glyphs();
                            return 1;
                        }))
                        .then(literal("compare").executes(c -> {
                            compare(false);
                            return 1;
                        })
                                .then(literal("synth").executes(c -> {
                                    compare(true);
                                    return 1;
                                })
                                        .then(literal("ws").executes(c -> {
                                            compareWs(false, false);
                                            return 1;
                                        })
                                                .then(literal("crisp").executes(c -> {
                                                    compareWs(true, false);
                                                    return 1;
                                                })
                                                        .then(literal("plain").executes(c -> {
                                                            compareWs(true, true);
                                                            return 1;
                                                        })))))))));
        // Called right after the callback is registered, not from inside it, so it runs once per
        // call of register.
        FrameStand.install();
    }

    /**
     * Every bench output, including the glyph table and each run folder, lives under spike/frame
     * below SsPaths.root().
     */
    private static Path dir() {
        return SsPaths.root().resolve("spike").resolve("frame");
    }

    private static void say(String s) {
        class_310 mc = class_310.method_1551();
        // The regex "§." drops each § together with the code character after it, so "§cfoo" is
        // logged as "foo" while chat keeps the colours.
        DaldelinSS.LOG.info("DaldelinSS frame spike: {}", s.replaceAll("§.", ""));
        // When mc.field_1705 is null the message goes only to the log.
        if (mc.field_1705 != null) {
            mc.field_1705.method_1743().method_1812(class_2561.method_43470("§8[VSS frame] §7" + s));
        }
    }

    // ───── таблица advance ─────

    private static void glyphs() {
        class_310 mc = class_310.method_1551();
        GlyphMetrics m = GlyphMetrics.of(mc.field_1772);
        // The capacity is 4 << 20 chars to limit regrowth; the loop below emits 194,559 rows, each
        // a hex code and two numbers.
        StringBuilder b = new StringBuilder(4 << 20);
        // The header line records the two option values under these labels, so a table can later
        // be matched to the settings it was taken with.
        b.append("# forceUnicodeFont=")
                .append(mc.field_1690.method_42437().method_41753())
                .append(" japaneseGlyphVariants=")
                .append(mc.field_1690.method_57018().method_41753())
                .append('\n');
        // The timing covers only building the table; the file write happens afterwards on the io
        // thread and is not included.
        long t0 = System.nanoTime();
        // Плоскости юникода 0–2; знак § и суррогаты пропускаются.
        for (int cp = 0; cp <= 0x2FFFF; cp++) {
            // 0x30000 = 196,608 codepoints, minus 0xA7 and the 2,048 surrogates, leaves 194,559
            // rows; each row holds the hex code, then the advance with the flag false, then with
            // it true.
            if (cp == 0xA7 || (cp >= 0xD800 && cp <= 0xDFFF)) {
                continue;
            }
            b.append(Integer.toHexString(cp)).append('\t')
                    .append(m.advance(cp, false)).append('\t')
                    .append(m.advance(cp, true)).append('\n');
        }
        long ms = (System.nanoTime() - t0) / 1_000_000;
        // The text is fixed as a String here, so the io task only writes it and never touches the
        // builder.
        String text = b.toString();
        // The write runs off this thread, and both the success and failure reports are posted back
        // through mc.method_18858.
        SsThreads.run(SsThreads.io(), "выгрузка ширин", () -> {
            try {
                Files.createDirectories(dir());
                Path f = dir().resolve("glyphs.tsv");
                Files.writeString(f, text, StandardCharsets.UTF_8);
                mc.method_18858(() -> say("ширины: " + f + " (" + ms + " мс)"));
            } catch (IOException e) {
                mc.method_18858(() -> say("§cширины не записаны: " + e));
            }
        });
    }

    // ───── сверка кадров ─────

    private record Case(String label, String aspect, double cx, double cy, int capW, int capH) {}

    /**
     * Mutable state of one run. It is filled during io-thread preparation and then advanced one
     * case at a time by the export callbacks. failed counts every failed case, but done counts
     * only cases that reached checkPng, so export failures add nothing to done or to the summary.
     */
    private static final class Run {
        final ArrayDeque<Case> cases = new ArrayDeque<>();
        final boolean synth;
        /**
         * base and n name the frame being exported; synthetic runs use fixed values with n = 1.
         */
        String base;
        int n;
        Map<String, ProjectLog.RpLine> lines;
        List<ProjectState.Group> groups;
        /** Ссылки строк мастерской по группам. */
        List<List<String>> wsRefs = List.of();
        Path out;
        int failed;
        int done;
        /** Следующий шаг прогона: очередной кейс либо итог. */
        Runnable next;
        /** Прогон хрустящей мастерской: включает textCheck и пишет его отчёт в сводку. */
        boolean crisp;
        /**
         * Holds WorkshopExport.textCheck as it was before a crisp run switched it on; finishRun
         * puts it back.
         */
        boolean textCheckWas;
        /** Очередь кейсов мастерской; набирается в фоне вместе с логом. */
        final ArrayDeque<WsCase> wsCases = new ArrayDeque<>();
        /**
         * The header has eight columns; workshop runs append one more free-form tail column per
         * row.
         */
        final StringBuilder summary =
                new StringBuilder("# case\tw\th\tmd5(rgb)\tdiff g1\tdiff g2\tdiff g3\tchunks\n");

        Run(boolean synth) {
            this.synth = synth;
        }
    }

    private static void compare(boolean synth) {
        // Only one export may be in flight, so a second run is refused before any state is built.
        if (FrameExport.busy()) {
            say("§cэкспорт уже идёт");
            return;
        }
        class_310 mc = class_310.method_1551();
        Run run = new Run(synth);
        // next is wired before any case starts, so failCase and checkPng can advance either kind
        // of run through run.next without knowing which one it is.
        run.next = () -> next(run);
        String stamp = DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss").format(LocalDateTime.now());
        // The folder name is stamped to the second, with a real- or synth- prefix.
        run.out = dir().resolve((synth ? "synth-" : "real-") + stamp);
        // The text style alphas are recorded as they stand at start, so a summary can be matched
        // to the style it tested.
        run.summary.append("# textstyle outline=")
                .append(TextLayer.outlineAlpha())
                .append(" shadow=")
                .append(TextLayer.shadowAlpha())
                .append("\n");
        // Log indexing, frame lookup and text building all run on the io thread; the first case is
        // started only once they finish.
        SsThreads.run(SsThreads.io(), "стенд текста: подготовка", () -> {
            LocalDate today = LocalDate.now();
            List<LogSession> sessions = LogIndex.day(today);
            if (!synth) {
                // The loop keeps overwriting last, so the final SAVED entry in the order
                // QuickFrameStore.day returns wins.
                QuickFrameStore.Entry last = null;
                for (QuickFrameStore.Entry e : QuickFrameStore.day(today)) {
                    if (e.state() == QuickFrameStore.State.SAVED) {
                        last = e;
                    }
                }
                // With no saved frame the run just stops: no case is queued, no summary is written
                // and run.next is never called.
                if (last == null) {
                    mc.method_18858(() -> say("§cбыстрых кадров сегодня нет — /vss frame compare synth"));
                    return;
                }
                run.base = last.base();
                // Real cases set capW and capH to 0 and take their size from the stored frame; cy
                // is always 0.5 and cx moves the crop, with 0 at the left edge, 1 at the right and
                // 0.3 off centre.
                run.n = last.n();
                // Реальный кадр: соотношения сторон с центральной, краевыми и смещёнными позициями обрезки.
                for (Case c : List.of(
                        new Case("16x9-c", "16:9", 0.5, 0.5, 0, 0),
                        new Case("4x3-left", "4:3", 0.0, 0.5, 0, 0),
                        new Case("4x3-right", "4:3", 1.0, 0.5, 0, 0),
                        new Case("1x1-c", "1:1", 0.5, 0.5, 0, 0),
                        new Case("1x1-shift", "1:1", 0.3, 0.5, 0, 0),
                        new Case("5x4-c", "5:4", 0.5, 0.5, 0, 0),
                        new Case("5x4-left", "5:4", 0.0, 0.5, 0, 0),
                        new Case("4x5-c", "4:5", 0.5, 0.5, 0, 0),
                        new Case("4x5-right", "4:5", 1.0, 0.5, 0, 0),
                        new Case("4x5-shift", "4:5", 0.3, 0.5, 0, 0))) {
                    run.cases.add(c);
                }
            } else {
                // Synthetic runs use a fixed base name and frame number, and next supplies their
                // pixels through job.syntheticRgba.
                run.base = "spike_synth";
                run.n = 1;
                // Каждое разрешение захвата на трёх соотношениях сторон.
                int[][] caps = {{1920, 1080}, {2560, 1440}, {1366, 768}, {2560, 1080}, {1920, 1200}};
                // 5 resolutions × 3 aspects = 15 cases, for example "2560x1080-4x3-left".
                for (int[] cap : caps) {
                    run.cases.add(new Case(cap[0] + "x" + cap[1] + "-16x9", "16:9", 0.5, 0.5, cap[0], cap[1]));
                    run.cases.add(new Case(cap[0] + "x" + cap[1] + "-4x3-left", "4:3", 0.0, 0.5, cap[0], cap[1]));
                    run.cases.add(new Case(cap[0] + "x" + cap[1] + "-1x1-right", "1:1", 1.0, 0.5, cap[0], cap[1]));
                }
                // 5:4 и 4:5 на трёх разрешениях, каждое с центром и обоими краями.
                int[][] portraitCaps = {{1920, 1080}, {2560, 1080}, {1920, 1200}};
                String[][] edges = {{"c", "0.5"}, {"left", "0"}, {"right", "1"}};
                // 3 resolutions × 2 aspects × 3 positions = 18 more cases, 33 synthetic cases in
                // all; a label looks like "1920x1200-4x5-right".
                for (int[] cap : portraitCaps) {
                    for (String aspect : new String[] {"5:4", "4:5"}) {
                        for (String[] e : edges) {
                            run.cases.add(new Case(cap[0] + "x" + cap[1] + "-" + aspect.replace(':', 'x')
                                    + "-" + e[0],
                                    aspect, Double.parseDouble(e[1]), 0.5, cap[0], cap[1]));
                        }
                    }
                }
            }
            // Both modes share the same text, built from today's log sessions.
            testText(run, today, sessions);
            mc.method_18858(() -> {
                say("стенд текста: " + run.cases.size() + " случаев → " + run.out);
                // The first case starts only after the queue is complete; every later case is
                // started by the previous case's callback.
                next(run);
            });
        });
    }

    private static ProjectState.Group group(
            String id, double x, double y, String align, int width, List<ProjectState.Line> lines, boolean outline) {
        // The remaining Group parameters are fixed at 0 and null, so groups built here differ only
        // in position, alignment, width, lines and outline.
        return new ProjectState.Group(id, x, y, align, width, lines, 0, outline, null);
    }

    /**
     * Текст для сверки: живые строки лога суток по трём группам, свои строки на перенос,
     * разметку и обводку, разложенные по группам у краёв и в центре кадра.
     */
    private static void testText(Run run, LocalDate day, List<LogSession> sessions) {
        ProjectState empty = ProjectState.empty(run.base, null);
        List<ProjectLog.RpLine> all = ProjectLog.build(day, sessions, empty);
        List<ProjectLog.RpLine> picked = new ArrayList<>();
        Set<String> chans = new HashSet<>();
        // До восьми непустых строк: первые четыре любые, дальше только с ещё не встреченных каналов.
        for (ProjectLog.RpLine l : all) {
            // At most eight live lines, so each of them gets its own slot in sizes and plates
            // below.
            if (picked.size() >= 8) {
                break;
            }
            if (l.source() != null && l.source().text() != null && !l.source().text().isBlank()
                    && (chans.add(l.ch()) || picked.size() < 4)) {
                picked.add(l);
            }
        }
        Map<String, ProjectLog.RpLine> lines = new HashMap<>();
        for (ProjectLog.RpLine l : picked) {
            // Lines are keyed by ref; a repeated ref would keep only the last line.
            lines.put(l.ref(), l);
        }
        long now = System.currentTimeMillis();
        // Custom lines use "custom:" refs, which are added to the same map as the live lines. wrap
        // is long enough to force wrapping and anim carries markup and a bare §.
        ProjectLog.RpLine wrap = new ProjectLog.RpLine("custom:c1", null, "me", "Марен",
                "проверяет перенос: длинная строка, которая обязана разбиться на несколько рядов в узкой группе, с «кавычками», тире — и точкой.",
                null, true, false, now, null);
        ProjectLog.RpLine anim = new ProjectLog.RpLine("custom:c2", null, "s", "Марен",
                "&wволна <wave>тег</wave> и знак § посреди",
                null, true, false, now, null);
        lines.put(wrap.ref(), wrap);
        lines.put(anim.ref(), anim);
        List<String> refs = new ArrayList<>();
        for (ProjectLog.RpLine l : picked) {
            refs.add(l.ref());
        }
        int[] sizes = {100, 50, 150, 200, 75, 125, 100, 100};
        int[] plates = {50, 0, 100, 50, 30, 80, 50, 50};
        List<ProjectState.Line> g1 = new ArrayList<>();
        List<ProjectState.Line> g2 = new ArrayList<>();
        List<ProjectState.Line> g3 = new ArrayList<>();
        // Live lines are dealt round-robin: indices 0, 3 and 6 go to g1, 1, 4 and 7 to g2, and 2
        // and 5 to g3.
        for (int i = 0; i < refs.size(); i++) {
            ProjectState.Line l = new ProjectState.Line(refs.get(i), null, sizes[i % sizes.length],
                    plates[i % plates.length], null);
            (i % 3 == 0 ? g1 : i % 3 == 1 ? g2 : g3).add(l);
        }
        // g1 and g2 always get a custom line, so they are never empty; g3 stays empty when fewer
        // than three live lines were picked.
        g1.add(new ProjectState.Line(wrap.ref(), null, 100, 50, null));
        g2.add(new ProjectState.Line(anim.ref(), null, 150, 60, null));
        List<ProjectState.Group> groups = new ArrayList<>();
        groups.add(group("g1", 0.016, 0.55, "left", 30, g1, false));
        groups.add(group("g2", 0.25, 0.04, "center", 60, g2, false));
        // An empty g3 is left out rather than passed on as a group with no lines.
        if (!g3.isEmpty()) {
            groups.add(group("g3", 0.62, 0.35, "right", 35, g3, false));
        }
        // g4 through g8 reuse the custom lines at other sizes, plates, alignments and frame
        // positions, including near the corner at 0.93, 0.93.
        groups.add(group("g4", 0.93, 0.93, "left", 45,
                List.of(new ProjectState.Line(wrap.ref(), null, 125, 100, null)), false));
        groups.add(group("g5", 0.03, 0.58, "left", 40,
                List.of(new ProjectState.Line(anim.ref(), null, 100, 90, null)), false));
        ProjectLog.RpLine o1 = new ProjectLog.RpLine("custom:o1", null, "me", "Марен",
                "обводка: цвет канала, «кавычки» и перенос в узкой группе — чёрный контур вокруг каждой буквы",
                null, true, false, now, null);
        ProjectLog.RpLine o2 = new ProjectLog.RpLine("custom:o2", null, "do", "Марен",
                "обводка у /do 0123", null, true, false, now, null);
        lines.put(o1.ref(), o1);
        lines.put(o2.ref(), o2);
        // g6 and g7 have outline on; g6 mixes the Line.of form with an explicit line whose plate
        // is -1.
        groups.add(group("g6", 0.05, 0.74, "left", 55,
                List.of(ProjectState.Line.of(o1.ref(), null),
                        new ProjectState.Line(o2.ref(), null, 150, -1, null, null)), true));
        groups.add(group("g7", 0.5, 0.14, "center", 45,
                List.of(new ProjectState.Line(o1.ref(), null, 125, 50, null)), true));
        groups.add(group("g8", 0.0, 0.36, "left", 30,
                List.of(new ProjectState.Line(o2.ref(), null, 100, 0, Boolean.TRUE, null)), false));
        // The same map and groups are reused unchanged by every case of the run.
        run.lines = lines;
        run.groups = groups;
    }

    private static void next(Run run) {
        // Cases are taken from the front, so they run in the order they were queued; an empty
        // queue ends the run.
        Case c = run.cases.pollFirst();
        if (c == null) {
            finishRun(run);
            return;
        }
        // Each case gets a fresh state: only the aspect and the crop centre for frame run.n
        // change, while the text groups stay the same.
        ProjectState state = ProjectState.empty(run.base, null)
                .withView(ProjectState.View.DEFAULT.withAspect(c.aspect))
                .withText(new ProjectState.Text(null, run.groups, null))
                .withCrop(run.n, new ProjectState.Vec2(c.cx, c.cy));
        // previews is shared by beforeAnswer, which fills it, and the result callback, which hands
        // it to checking and freeing.
        ByteBuffer[] previews = new ByteBuffer[GUI_SCALES.length];
        // The result lambda needs the job, which does not exist yet when the lambda is created, so
        // it reads it from this one-slot holder, filled before start.
        QuickExport.Job[] self = new QuickExport.Job[1];
        QuickExport.Job job = new QuickExport.Job(run.base, run.n, state, run.lines,
                r -> checkCase(run, c, self[0], r, previews));
        self[0] = job;
        // Each case writes into its own subfolder named by its label, which diff and savePreview
        // reuse.
        job.outDir = run.out.resolve(c.label);
        // keepCapture is set together with beforeAnswer, which renders the previews from
        // job.capture.
        job.keepCapture = true;
        if (run.synth) {
            job.capW = c.capW;
            job.capH = c.capH;
            // The fixed wall time and generated pixels make synthetic exports repeatable: the same
            // case produces the same bytes.
            job.wall = SYNTH_WALL;
            job.syntheticRgba = synthetic(c.capW, c.capH);
        }
        // Превью по масштабам GUI рисуются с того же захвата до ответа экспорта.
        job.beforeAnswer = j -> {
            for (int i = 0; i < GUI_SCALES.length; i++) {
                previews[i] = renderPreview(job.capture, job.capW, job.capH, job.crop, job.state, job.lines,
                        GUI_SCALES[i]);
            }
        };
        QuickExport.start(job);
    }

    // ───── мастерская ─────

    /** Кадры мастерской: каждое соотношение сторон высотой 1080 и 1440. */
    private static final int[][] WS_FRAMES = {
        {1920, 1080},
        {2560, 1440},
        {1440, 1080},
        {1920, 1440},
        {1350, 1080},
        {1800, 1440},
        {1080, 1080},
        {1440, 1440},
        {864, 1080},
        {1152, 1440},
    };

    /** Кейс мастерской: кадр, размер текста, плашка и обводка. */
    private record WsCase(String label, int w, int h, String aspect, int size, int plate, boolean outline) {}

    /** Разрешения хрустящей сетки. */
    private static final int[][] CRISP_FRAMES = {
        {1920, 1080}, {2560, 1440}, {3840, 2160}, {1440, 1080}, {1920, 1440}, {1794, 1009},
    };

    /**
     * The crisp grid is 6 frames × 7 sizes = 42 cases, each with plate 0 and outline on.
     */
    private static final int[] CRISP_SIZES = {50, 75, 100, 110, 135, 150, 200};

    /**
     * Стенд текста мастерской на синтетических кадрах: экспорт каждого кейса сверяется с превью
     * по масштабам GUI.
     *
     * @param crisp — сетка {@code CRISP_FRAMES} × {@code CRISP_SIZES} с обводкой и включённым
     *        {@code textCheck}, голова его отчёта идёт в сводку
     * @param plain — строка крика без буквы «Ё»
     * @return папка прогона либо {@code null}, если экспорт уже идёт
     */
    static Path compareWs(boolean crisp, boolean plain) {
        // If refused, textCheck is left as it was and null is returned.
        if (FrameExport.busy()) {
            say("§cэкспорт уже идёт");
            return null;
        }
        class_310 mc = class_310.method_1551();
        Run run = new Run(true);
        // Workshop runs advance through nextWs, but share Run, checkPng and finishRun with frame
        // runs.
        run.next = () -> nextWs(run);
        String stamp = DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss").format(LocalDateTime.now());
        // The folder prefix is synth-crisp-plain-, synth-crisp- or synth-ws-.
        run.out = dir().resolve((crisp ? plain ? "synth-crisp-plain-" : "synth-crisp-" : "synth-ws-") + stamp);
        run.crisp = crisp;
        if (crisp) {
            // The previous textCheck is kept before it is forced on, so finishRun can restore it.
            run.textCheckWas = WorkshopExport.textCheck;
            WorkshopExport.textCheck = true;
        }
        run.summary.append("# textstyle outline=")
                .append(TextLayer.outlineAlpha())
                .append(" shadow=")
                .append(TextLayer.shadowAlpha())
                .append("\n");
        run.base = "spike_synth_ws";
        run.n = 1;
        SsThreads.run(SsThreads.io(), "стенд текста мастерской: подготовка", () -> {
            LocalDate today = LocalDate.now();
            wsText(run, today, LogIndex.day(today), plain);
            if (crisp) {
                for (int[] f : CRISP_FRAMES) {
                    // Each case's aspect is whatever FrameCrop.Aspect.nearest returns for its
                    // pixel size.
                    String aspect = FrameCrop.Aspect.nearest(f[0], f[1]).id;
                    for (int size : CRISP_SIZES) {
                        run.wsCases.add(new WsCase(f[0] + "x" + f[1] + "-" + size + "-p0-o", f[0], f[1], aspect, size, 0, true));
                    }
                }
            }
            // Crisp runs pass an empty array here, so they queue only the crisp grid. Other runs
            // queue 10 frames × 2 sizes × 3 = 60 cases: two plates plus one outlined case per
            // size, labelled like "1920x1080-100-p50" or "1920x1080-200-p0-o".
            for (int[] f : crisp ? new int[0][] : WS_FRAMES) {
                String aspect = FrameCrop.Aspect.nearest(f[0], f[1]).id;
                for (int size : new int[] {100, 200}) {
                    for (int plate : new int[] {0, 50}) {
                        run.wsCases.add(new WsCase(f[0] + "x" + f[1] + "-" + size + "-p" + plate, f[0], f[1], aspect, size, plate, false));
                    }
                    run.wsCases.add(new WsCase(f[0] + "x" + f[1] + "-" + size + "-p0-o", f[0], f[1], aspect, size, 0, true));
                }
            }
            mc.method_18858(() -> {
                say("стенд текста мастерской: " + run.wsCases.size() + " случаев → " + run.out);
                nextWs(run);
            });
        });
        // The path is returned at once, while cases are still being queued in the background.
        return run.out;
    }

    /**
     * Строки мастерской: четыре своих (три в первой группе, одна во второй) и до двух живых
     * строк из лога суток во второй группе.
     */
    private static void wsText(Run run, LocalDate day, List<LogSession> sessions, boolean plain) {
        long now = System.currentTimeMillis();
        Map<String, ProjectLog.RpLine> lines = new HashMap<>();
        List<String> g1 = new ArrayList<>();
        List<String> g2 = new ArrayList<>();
        // Свои строки: кириллица, латиница, цифры со знаками и крик заглавными.
        String[][] own = {
            {
                "me",
                "Марен",
                "проверяет кириллицу: съешь же ещё этих мягких французских булок"
            },
            {
                "rp-chat",
                "Maren",
                "Latin: The quick brown fox jumps over the lazy dog"
            },
            {
                "do",
                "Марен",
                "цифры 0123456789 и знаки !?.,:;()«»—"
            },
            {
                "s",
                "Марен",
                plain ? "Крик: ЕЛКИ-ПАЛКИ 42!" : "Крик: ЁЛКИ-ПАЛКИ 42!"
            },
        };
        // The first three own lines go to group one; the fourth, on channel "s", goes to group
        // two, ahead of any live lines.
        for (int i = 0; i < own.length; i++) {
            ProjectLog.RpLine l = new ProjectLog.RpLine(
                    "custom:w" + (i + 1), null, own[i][0], own[i][1], own[i][2], null, true, false, now, null);
            lines.put(l.ref(), l);
            (i < 3 ? g1 : g2).add(l.ref());
        }
        // До двух непустых живых строк из лога суток, как есть.
        int picked = 0;
        // Unlike testText there is no channel filter here: the first two non-blank lines are
        // taken.
        for (ProjectLog.RpLine l : ProjectLog.build(day, sessions, ProjectState.empty(run.base, null))) {
            if (picked >= 2) {
                break;
            }
            if (l.source() != null && l.source().text() != null && !l.source().text().isBlank()) {
                lines.put(l.ref(), l);
                g2.add(l.ref());
                picked++;
            }
        }
        run.lines = lines;
        // The copies are immutable and wsGroups reads them for every case, so two groups are
        // always produced.
        run.wsRefs = List.of(List.copyOf(g1), List.copyOf(g2));
    }

    /** Группы мастерской: слева сверху и справа посередине, с общими размером, плашкой и обводкой. */
    private static List<ProjectState.Group> wsGroups(Run run, int size, int plate, boolean outline) {
        List<ProjectState.Group> out = new ArrayList<>();
        // at, align and width each have two entries, matching the two ref lists that wsText
        // builds.
        double[][] at = {{0.03, 0.05}, {0.45, 0.55}};
        String[] align = {"left", "right"};
        int[] width = {70, 50};
        for (int g = 0; g < run.wsRefs.size(); g++) {
            List<ProjectState.Line> ls = new ArrayList<>();
            for (String ref : run.wsRefs.get(g)) {
                // Every line in both groups gets the case's size and plate.
                ls.add(new ProjectState.Line(ref, null, size, plate, null));
            }
            out.add(group("w" + (g + 1), at[g][0], at[g][1], align[g], width[g], ls, outline));
        }
        return out;
    }

    private static void nextWs(Run run) {
        WsCase c = run.wsCases.pollFirst();
        if (c == null) {
            finishRun(run);
            return;
        }
        // Unlike next, no crop is set: the preview uses the whole frame as its rect.
        ProjectState state = ProjectState.empty(run.base, null)
                .withView(ProjectState.View.DEFAULT.withAspect(c.aspect))
                .withText(new ProjectState.Text(null, wsGroups(run, c.size, c.plate, c.outline), null));
        WorkshopExport.Request req =
                new WorkshopExport.Request(run.base, run.n, SYNTH_WALL, null, state, run.lines, c.w, c.h);
        ByteBuffer[] previews = new ByteBuffer[GUI_SCALES.length];
        // The one-slot holder lets whichever callback runs first free the frame and null the slot,
        // so the other callback sees null and never frees it twice.
        ByteBuffer[] capture = {synthetic(c.w, c.h)};
        WorkshopExport.Job[] self = new WorkshopExport.Job[1];
        // Размер текста в пикселях под высоту кадра — в хвост строки отчёта.
        String px = "px=" + TextLayout.px(c.size, c.h, c.h) + " sizeEff="
                + String.format(Locale.ROOT, "%.2f", TextLayout.sizeEff(c.size, c.h));
        self[0] = WorkshopExport.start(new WorkshopExport.Job(
                req,
                () -> {
                    // Превью по масштабам GUI с того же синтетического кадра, затем сам кадр уходит в экспорт.
                    FrameCrop.Rect full = new FrameCrop.Rect(0, 0, c.w, c.h);
                    // The previews are drawn before captureFbo and deliver, while the frame bytes
                    // are still allocated.
                    for (int i = 0; i < GUI_SCALES.length; i++) {
                        previews[i] = renderPreview(capture[0], c.w, c.h, full, state, run.lines, GUI_SCALES[i]);
                    }
                    // The frame is freed right after delivery and the slot is nulled, so the
                    // result callback skips its own free.
                    WorkshopExport.deliver(self[0], captureFbo(capture[0], c.w, c.h));
                    MemoryUtil.memFree(capture[0]);
                    capture[0] = null;
                },
                r -> {
                    // This covers a result that arrives without the first callback having freed
                    // the frame.
                    if (capture[0] != null) {
                        MemoryUtil.memFree(capture[0]);
                        capture[0] = null;
                    }
                    if (!r.ok()) {
                        failCase(run, c.label, r.failure() + " " + r.detail(), previews);
                    } else {
                        // In crisp runs the tail also carries the head of the textCheck report;
                        // checkPng fails a case whose tail contains " FAIL".
                        checkPng(run, c.label, c.w, c.h, r.file(), "workshop",
                                run.crisp ? px + " tc=" + textCheckHead() : px, previews);
                    }
                },
                run.out.resolve(c.label)));
    }

    /** Первая часть последнего отчёта textCheck, до « | ». */
    private static String textCheckHead() {
        // For "a | b" this returns "a"; a report with no " | " is returned whole.
        String s = WorkshopExport.lastTextCheck;
        int bar = s.indexOf(" | ");
        return bar < 0 ? s : s.substring(0, bar);
    }

    /**
     * Загружает кадр в новый FBO, переворачивая строки по вертикали; {@code null}, если FBO
     * не собрался.
     */
    private static class_6367 captureFbo(ByteBuffer rgba, int w, int h) {
        // GL state is saved first and restored in finally, whether the upload succeeds or not.
        FrameExport.ExportGl.Saved saved = FrameExport.ExportGl.save();
        ByteBuffer flipped = MemoryUtil.memAlloc(w * h * 4);
        class_6367 fb = null;
        try {
            long src = MemoryUtil.memAddress(rgba);
            long dst = MemoryUtil.memAddress(flipped);
            // row is a long, so (h - 1 - y) * row is computed in long arithmetic and does not
            // overflow for large frames.
            long row = (long) w * 4;
            for (int y = 0; y < h; y++) {
                // Row y of the copy takes row h - 1 - y of the source: with h = 1080, row 0 takes
                // row 1079.
                MemoryUtil.memCopy(src + (h - 1 - y) * row, dst + y * row, row);
            }
            fb = new class_6367(w, h, false, class_310.field_1703);
            FrameExport.ExportGl.upload(fb.method_30277(), w, h, flipped);
            return fb;
        } catch (Throwable t) {
            DaldelinSS.LOG.error("DaldelinSS frame spike: FBO кадра {}×{} не собран", w, h, t);
            // A half-built FBO is destroyed with method_1238 and null is returned; flipped is
            // freed in every case.
            if (fb != null) {
                fb.method_1238();
            }
            return null;
        } finally {
            MemoryUtil.memFree(flipped);
            FrameExport.ExportGl.restore(saved);
        }
    }

    /** Синтетический кадр RGBA: красный по x, зелёный по y, синий — старшие биты координат и шахматка. */
    private static ByteBuffer synthetic(int w, int h) {
        // The caller owns the returned native buffer and must free it with MemoryUtil.memFree.
        ByteBuffer b = MemoryUtil.memAlloc(w * h * 4);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int i = (y * w + x) * 4;
                // Absolute puts keep the buffer position at 0; the red and green bytes are x and y
                // modulo 256.
                b.put(i, (byte) x);
                b.put(i + 1, (byte) y);
                // Старшие биты координат различают блоки по 256 пикселей, младший бит x^y — шахматка.
                b.put(i + 2, (byte) ((x >> 8) * 40 + (y >> 8) * 16 + ((x ^ y) & 1) * 128));
                b.put(i + 3, (byte) 0xFF);
            }
        }
        return b;
    }

    /**
     * Рисует обрезку кадра с текстом в FBO размером обрезки при масштабе GUI {@code g} и читает
     * результат в RGBA; {@code null}, если отрисовка упала.
     */
    private static ByteBuffer renderPreview(
            ByteBuffer capture,
            int capW,
            int capH,
            FrameCrop.Rect crop,
            ProjectState state,
            Map<String, ProjectLog.RpLine> lines,
            int g) {
        class_310 mc = class_310.method_1551();
        // The preview is sized to the crop, matching the exported PNG, so diff can compare them
        // pixel for pixel.
        int w = crop.w();
        int h = crop.h();
        // out is freed here on failure; on success the caller owns it and frees it with free.
        ByteBuffer out = MemoryUtil.memAlloc(w * h * 4);
        FrameExport.ExportGl.Saved saved = FrameExport.ExportGl.save();
        class_6367 fb = null;
        // Only one texture can sit under CAPTURE_ID, so previews must be rendered one after
        // another; finally unregisters it whenever registration happened.
        boolean registered = false;
        try {
            // Кадр грузится в свою текстуру с фильтром NEAREST и регистрируется под CAPTURE_ID.
            int tex = TextureUtil.generateTextureId();
            GlStateManager._activeTexture(GL13C.GL_TEXTURE0);
            GlStateManager._bindTexture(tex);
            // NEAREST filtering and clamped edges keep texels unblended, so the background matches
            // the captured bytes exactly.
            GL11C.glTexParameteri(GL11C.GL_TEXTURE_2D, GL11C.GL_TEXTURE_MIN_FILTER, GL11C.GL_NEAREST);
            GL11C.glTexParameteri(GL11C.GL_TEXTURE_2D, GL11C.GL_TEXTURE_MAG_FILTER, GL11C.GL_NEAREST);
            GL11C.glTexParameteri(GL11C.GL_TEXTURE_2D, GL11C.GL_TEXTURE_WRAP_S, GL13C.GL_CLAMP_TO_EDGE);
            GL11C.glTexParameteri(GL11C.GL_TEXTURE_2D, GL11C.GL_TEXTURE_WRAP_T, GL13C.GL_CLAMP_TO_EDGE);
            // The whole capture is uploaded; the crop offset is applied in the blit below.
            GL11C.glTexImage2D(GL11C.GL_TEXTURE_2D, 0, GL11C.GL_RGBA8, capW, capH, 0, GL11C.GL_RGBA, GL11C.GL_UNSIGNED_BYTE, capture);
            mc.method_1531().method_4616(CAPTURE_ID, new RawTexture(tex));
            registered = true;

            // Text is laid out for the crop size, with h passed as both height arguments.
            TextLayout.Layout layout = TextLayout.layout(state.text(), lines, w, h, h, GlyphMetrics.of(mc.field_1772));
            fb = new class_6367(w, h, true, class_310.field_1703);
            fb.method_1235(true);
            float scale = 1f / g;
            // drawText receives scale 1/g, and the background callback applies the same 1/g before
            // its blit, so at g = 2 both are drawn at half scale.
            FrameExport.drawText(layout, w, h, 0, 0, scale, ctx -> {
                // Подложка — обрезка кадра без смешивания, в масштабе 1/g.
                RenderSystem.disableBlend();
                ctx.method_51448().method_22903();
                ctx.method_51448().method_22905(scale, scale, 1f);
                ctx.method_25293(CAPTURE_ID, 0, 0, w, h, crop.x(), crop.y(), w, h, capW, capH);
                ctx.method_51448().method_22909();
            });

            GL30C.glBindFramebuffer(GL30C.GL_READ_FRAMEBUFFER, fb.field_1476);
            // With no pixel-pack buffer bound, glReadPixels writes into the client memory of out
            // instead of into a buffer object.
            GL15C.glBindBuffer(GL21C.GL_PIXEL_PACK_BUFFER, 0);
            FrameExport.ExportGl.packAlignment();
            // GL returns rows bottom to top, which is why diff reads the preview upside down.
            GL11C.glReadPixels(0, 0, w, h, GL11C.GL_RGBA, GL11C.GL_UNSIGNED_BYTE, out);
        } catch (Throwable t) {
            DaldelinSS.LOG.error("DaldelinSS frame spike: путь превью (масштаб {}) упал", g, t);
            // A null preview is later counted as diff -1 and fails the case.
            MemoryUtil.memFree(out);
            out = null;
        } finally {
            if (registered) {
                mc.method_1531().method_4615(CAPTURE_ID);
            }
            if (fb != null) {
                fb.method_1238();
            }
            FrameExport.ExportGl.restore(saved);
        }
        return out;
    }

    /** Обёртка готовой GL-текстуры для регистрации в TextureManager. */
    private static final class RawTexture extends class_1044 {
        RawTexture(int id) {
            // The handle of the texture already created is stored as the texture's id.
            field_5204 = id;
        }

        /**
         * Loading does nothing, because renderPreview uploads the pixels before it registers the
         * texture.
         */
        @Override
        public void method_4625(class_3300 manager) {
            // текстура уже загружена вручную
        }
    }

    // ───── сверка получившегося PNG ─────

    private static void checkCase(Run run, Case c, QuickExport.Job job, QuickExport.Result r, ByteBuffer[] previews) {
        if (!r.ok()) {
            failCase(run, c.label, r.failure() + " " + r.detail(), previews);
            return;
        }
        // Frame runs expect the PNG at the job's w and h; source and tail are null, so there is no
        // JSON check and no tail column.
        checkPng(run, c.label, job.w(), job.h(), r.file(), null, null, previews);
    }

    private static void failCase(Run run, String label, String why, ByteBuffer[] previews) {
        // A failed export raises failed but not done and adds no summary line; the run moves on to
        // the next case straight away.
        run.failed++;
        say("§c" + label + ": экспорт не удался — " + why);
        free(previews);
        run.next.run();
    }

    private static void checkPng(
            Run run,
            String label,
            int w,
            int h,
            Path file,
            String source,
            String tail,
            ByteBuffer[] previews) {
        class_310 mc = class_310.method_1551();
        SsThreads.run(SsThreads.io(), "стенд текста: сверка " + label, () -> {
            boolean pass;
            String line;
            try {
                // The PNG is parsed and compared on the io thread; the verdict is posted back
                // through mc.method_18858.
                PngMetaWriter.Parsed p = PngMetaWriter.read(file, true);
                String chunks = String.join(",", p.order());
                // The chunk order must match exactly, no IDAT may exceed PngMetaWriter.IDAT_CHUNK,
                // and the size must be the expected w × h.
                boolean chunksOk = chunks.equals("IHDR,tEXt,tEXt,iTXt,iTXt,iTXt,IDAT,IEND")
                        && p.maxIdat() <= PngMetaWriter.IDAT_CHUNK
                        && p.w() == w
                        && p.h() == h;
                if (source != null) {
                    chunksOk &= jsonOf(p, source);
                }
                StringBuilder diffs = new StringBuilder();
                // pass starts from the structural checks and the tail; every scale must then also
                // differ by exactly 0 pixels.
                pass = chunksOk && (tail == null || !tail.contains(" FAIL"));
                for (int i = 0; i < previews.length; i++) {
                    long d = previews[i] == null
                            ? -1
                            : diff(p.rgb(), previews[i], w, h, run.out.resolve(label), GUI_SCALES[i]);
                    // Both a -1 for a missing preview and any positive count fail the case.
                    if (d != 0) {
                        pass = false;
                    }
                    diffs.append('\t').append(d);
                }
                // The MD5 is taken over the decoded RGB bytes, not the file, so differences in
                // metadata do not change it.
                String md5 = HexFormat.of()
                        .formatHex(MessageDigest.getInstance("MD5").digest(p.rgb()));
                // The last column is "ok", or else the actual chunk order, so a bad layout shows
                // in the row.
                line = label + "\t"
                        + w + "\t"
                        + h + "\t"
                        + md5
                        + diffs + "\t"
                        + (chunksOk ? "ok" : chunks)
                        + (tail == null ? "" : "\t" + tail);
                savePreview(run.out.resolve(label), previews, w, h);
            } catch (Exception e) {
                pass = false;
                line = label + "\tошибка сверки: " + e;
            } finally {
                // The free is posted even when the check threw, and it is queued ahead of the
                // verdict task posted below.
                mc.method_18858(() -> free(previews));
            }
            String l = line;
            boolean ok = pass;
            // Counters, the summary and the call to next are updated only inside the posted task.
            mc.method_18858(() -> {
                if (!ok) {
                    run.failed++;
                }
                run.done++;
                run.summary.append(l).append('\n');
                say((ok ? "§a" : "§c") + l.replace('\t', ' '));
                run.next.run();
            });
        });
    }

    /** Проверяет JSON DaldelinSS в PNG: source совпадает, а у мастерской есть ещё и scene. */
    private static boolean jsonOf(PngMetaWriter.Parsed p, String source) {
        // The chunk is looked up under the keyword "DaldelinSS"; a PNG without it fails.
        PngMetaWriter.Text t = p.text("DaldelinSS");
        if (t == null) {
            return false;
        }
        // JSON that is not an object throws, and checkPng then records the case as a check error.
        JsonObject o = JsonParser.parseString(t.text()).getAsJsonObject();
        return o.has("source")
                && source.equals(o.get("source").getAsString())
                && (!source.equals("workshop") || o.has("scene"));
    }

    /**
     * Считает пиксели, где RGB из PNG расходится с превью (превью перевёрнуто по вертикали);
     * при расхождениях пишет их маску в {@code diff-g<масштаб>.png}.
     */
    private static long diff(byte[] png, ByteBuffer preview, int w, int h, Path dir, int g) throws IOException {
        long n = 0;
        ByteBuffer mask = null;
        try {
            for (int y = 0; y < h; y++) {
                // The PNG holds top-down RGB rows at 3 bytes per pixel, and the preview holds
                // bottom-up RGBA rows at 4 bytes. With w = 1920 and h = 1080, pixel (0, 0) of the
                // PNG is compared with the preview bytes at 1079 × 1920 × 4 = 8,286,720.
                int row = h - 1 - y;
                for (int x = 0; x < w; x++) {
                    int a = (y * w + x) * 3;
                    int b = (row * w + x) * 4;
                    // Only RGB is compared; preview alpha is ignored.
                    if (png[a] != preview.get(b)
                            || png[a + 1] != preview.get(b + 1)
                            || png[a + 2] != preview.get(b + 2)) {
                        if (mask == null) {
                            // The mask is allocated only at the first mismatch and starts zeroed,
                            // so an identical frame costs no allocation and writes no file.
                            mask = MemoryUtil.memCalloc(w * h * 4);
                        }
                        // Mismatching pixels are set to opaque red in the preview's row order, so
                        // the mask is written with the same flag as the preview.
                        mask.put((row * w + x) * 4, (byte) 0xFF);
                        mask.put((row * w + x) * 4 + 3, (byte) 0xFF);
                        n++;
                    }
                }
            }
            if (mask != null) {
                Files.createDirectories(dir);
                PngMetaWriter.write(dir.resolve("diff-g" + g + ".png"), mask, w, h, true,
                        new PngMetaWriter.Meta(null, null, null, null, null), 1);
            }
        } finally {
            if (mask != null) {
                MemoryUtil.memFree(mask);
            }
        }
        return n;
    }

    /** Пишет превью масштаба GUI 2, если оно есть. */
    private static void savePreview(Path dir, ByteBuffer[] previews, int w, int h) throws IOException {
        // Index 1 is GUI_SCALES[1], which is scale 2; only that preview is kept on disk.
        if (previews.length < 2 || previews[1] == null) {
            return;
        }
        Files.createDirectories(dir);
        PngMetaWriter.write(
                dir.resolve("preview-g2.png"),
                previews[1],
                w,
                h,
                true,
                new PngMetaWriter.Meta(null, null, null, null, null),
                1);
    }

    private static void free(ByteBuffer[] bufs) {
        // Each slot is nulled after freeing, so a second call on the same array frees nothing.
        for (int i = 0; i < bufs.length; i++) {
            if (bufs[i] != null) {
                MemoryUtil.memFree(bufs[i]);
            }
            bufs[i] = null;
        }
    }

    private static void finishRun(Run run) {
        class_310 mc = class_310.method_1551();
        if (run.crisp) {
            // For crisp runs textCheck is restored before the summary is written; a frame run
            // leaves it alone.
            WorkshopExport.textCheck = run.textCheckWas;
        }
        // The summary is copied to a String here, so the io write never touches the builder.
        String text = run.summary.toString();
        SsThreads.run(SsThreads.io(), "стенд текста: итог", () -> {
            try {
                Files.createDirectories(run.out);
                Files.writeString(run.out.resolve("summary.tsv"), text, StandardCharsets.UTF_8);
            } catch (IOException e) {
                DaldelinSS.LOG.warn(
                        "DaldelinSS frame spike: summary не записан: {}", e.toString());
            }
        });
        // "All matched" means failed is 0; the count in brackets is done, which excludes failed
        // exports.
        say((run.failed == 0 ? "§aвсё совпало" : "§cрасхождений: " + run.failed) + " §7(" + run.done + " случаев) → "
                + run.out.resolve("summary.tsv"));
    }
}
