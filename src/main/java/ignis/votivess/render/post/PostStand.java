/*
 * Checks the GPU post chain against the PostCpu reference on a synthetic scene, reachable from the
 * autopilot command wpost and from the chat command /vss post. synth picks the matching cases and
 * uploads one color and three depth textures. For each case it renders into a temporary RGBA8
 * framebuffer, reads it back, runs the CPU reference and compares RGB and pass order. The results
 * become summary lines joined by " ¦ ". The GL work runs inside tasks handed to method_18858,
 * while PNG strips are written on an IO thread. The static fields synthArg and synthResult carry
 * one synth run across repeated wpost polls.
 */
package ignis.votivess.render.post;

import com.mojang.brigadier.arguments.StringArgumentType;

import ignis.votivess.DaldelinSS;
import ignis.votivess.core.SsPaths;
import ignis.votivess.core.SsThreads;
import ignis.votivess.quick.QuickGl;

import java.nio.ByteBuffer;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.fabricmc.fabric.api.client.command.v2.ClientCommandManager;
import net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback;
import net.minecraft.class_1011;
import net.minecraft.class_2561;
import net.minecraft.class_310;

import org.lwjgl.opengl.GL11C;
import org.lwjgl.opengl.GL12C;
import org.lwjgl.opengl.GL13C;
import org.lwjgl.opengl.GL15C;
import org.lwjgl.opengl.GL21C;
import org.lwjgl.opengl.GL30C;
import org.lwjgl.system.MemoryUtil;

import daldelin.ss.spike.SpikeAutopilot;

/**
 * Debug-стенд postfx-движка — не игровая фича, мост в {@link PostChain}. Два канала:
 * {@code wpost} для автопилота и {@code /vss} в чате.
 *
 * <ul>
 *   <li>{@code wpost synth [order|&lt;проход&gt;|&lt;имя случая&gt;]} — {@link PostSynthScene}: на
 *       синтетике сверяет GPU-план с {@link PostCpu}-эталоном и пишет PNG-полосы (gpu|cpu|×8)
 *       в {@code spike/post/}.</li>
 *   <li>пусто — снимок вживую ({@link PostChain#describe()}).</li>
 * </ul>
 *
 * Синтез в автопилоте делится на два вызова: первый ставит прогон в очередь главного потока,
 * следующие возвращают {@code null}, пока результата нет.
 */
final class PostStand {

    /**
     * Non-null while a wpost synth run is pending; while it is set, the argument of later calls is
     * ignored until the pending result is handed back.
     */
    private static String synthArg;

    /**
     * Written by the task queued in wpost once synth returns; wpost treats null as "not ready yet"
     * and clears it after returning it.
     */
    private static String synthResult;

    private PostStand() {}

    /** Регистрация /vss и автопилотной команды. */
    static void register() {
        // Autopilot side: wpost may return null, and the caller keeps polling until it gets a
        // string.
        SpikeAutopilot.registerWait("wpost", PostStand::wpost, 60_000L);

        // Chat tree: "/vss post" prints the live snapshot, "/vss post synth" runs all cases, and
        // "/vss post synth <word>" passes a single word as the filter to synth.
        ClientCommandRegistrationCallback.EVENT.register((dispatcher, access) -> dispatcher.register(ClientCommandManager.literal("vss")
                .then(ClientCommandManager.literal("post")
                        .executes(c -> { say(PostChain.describe()); return 1; })
                        .then(ClientCommandManager.literal("synth")
                                .executes(c -> { chatSynth(""); return 1; })
                                .then(ClientCommandManager.argument("what", StringArgumentType.word())
                                        .executes(c -> { chatSynth(StringArgumentType.getString(c, "what")); return 1; }))))));
    }

    /**
     * {@code wpost [synth [order|&lt;проход&gt;]]}. Пусто — снимок. {@code synth} — два
     * вызова, см. class javadoc; {@code synthResult == null} трактуется как «ещё ждём».
     */
    private static String wpost(String args) {
        String a = args.trim();
        // Empty input gives the live snapshot without touching the synth state.
        if (a.isEmpty()) return PostChain.describe();
        if (!a.equals("synth") && !a.startsWith("synth ")) {
            throw new IllegalArgumentException("wpost [synth [order|<проход>]]");
        }
        // "synth" is five characters, so "synth dof" leaves "dof" and a bare "synth" leaves an
        // empty filter, which selects every case.
        String what = a.substring(5).trim();
        if (synthArg == null) {
            synthArg = what;
            synthResult = null;
            // synth must run inside the queued task because it issues GL calls; this call only
            // schedules it and returns at once.
            class_310.method_1551().method_18858(() -> synthResult = synth(what));
            return null;
        }
        // Still pending: the task has not yet stored its summary, and synth always returns a
        // non-null string, including on failure.
        if (synthResult == null) return null;
        String r = synthResult;
        // Both fields are reset before returning, so the next wpost synth call starts a fresh run.
        synthArg = null;
        synthResult = null;
        return r;
    }

    /**
     * {@code /vss post synth [what]} для человека в чате. Синтез ставится в очередь главного
     * потока, сводка выводится в чат построчно.
     */
    private static void chatSynth(String what) {
        class_310.method_1551().method_18858(() -> {
            String r = synth(what);
            // The summary is one string whose lines are joined by " ¦ ", so splitting on the same
            // separator prints one chat line per case plus the header.
            for (String line : r.split(" ¦ ")) say(line);
        });
    }

    private static void say(String s) {
        class_310 mc = class_310.method_1551();
        // Prints nothing when field_1705 is null, so a summary produced while it is null is lost.
        if (mc.field_1705 != null) mc.field_1705.method_1743().method_1812(class_2561.method_43470("§8[VSS post] §7" + s));
    }

    /** Итог одного случая. */
    private record Row(String name, double mae, int max, boolean orderOk, boolean ok, List<String> ran, String failed) {}

    // Запись PNG-полос (gpu|cpu|×8) уходит на фоновый поток. GL-чтения и сравнение остаются
    // здесь (нужен контекст рендера); туда уезжают только готовые RGBA-массивы.
    /** Всё, что фоновому {@link #writeStrips} нужно из прогона одного случая. */
    private record Strip(String name, int w, int h, byte[] gpu, byte[] cpu) {}

    /**
     * Прогоняет {@link PostSynthScene}: грузит цвет и три варианта глубины, строит входной кадр
     * под каждый случай и сравнивает {@link PostChain} с {@link PostCpu}. Возвращает сводку,
     * строки которой разделены « ¦ ».
     */
    static String synth(String what) {
        List<PostSynthScene.Case> cases = new ArrayList<>();
        for (PostSynthScene.Case c : PostSynthScene.cases()) {
            // An empty filter takes every case; "order" takes the cases isOrder accepts; any other
            // word takes the cases whose pass list contains it or whose name equals it.
            boolean take = what.isEmpty()
                    || ("order".equals(what) && PostSynthScene.isOrder(c))
                    || c.p().passes().contains(what) || c.name().equals(what);
            if (take) cases.add(c);
        }
        // An unknown filter returns a hint and never touches GL, so nothing has to be deleted.
        if (cases.isEmpty()) {
            return "synth: нет случаев для «" + what
                    + "» (order, haze, rays, dof, bloom, grade, kuwahara, sketch, finish или имя)";
        }
        PostCpu.Img color = PostSynthScene.color();
        PostCpu.Img dDev = PostSynthScene.depth(DepthKind.DEVICE, false);
        PostCpu.Img dLog = PostSynthScene.depth(DepthKind.LOG2, false);
        PostCpu.Img dLogF = PostSynthScene.depth(DepthKind.LOG2, true);

        int[] tex = new int[4]; // цвет, глубина R32F, лог-глубина R16, она же перевёрнутая
        List<Row> rows = new ArrayList<>();
        List<Strip> strips = new ArrayList<>();

        try {
            tex[0] = upload(color, 0);
            tex[1] = upload(dDev, 1);
            tex[2] = upload(dLog, 2);
            // The flipped log depth reuses kind 2, so it is uploaded as R16 like the unflipped
            // one.
            tex[3] = upload(dLogF, 2);

            for (PostSynthScene.Case c : cases) {
                // DEVICE cases use the R32F depth; every other kind, NONE included, uses a log
                // depth texture picked by flip. NONE still hands a texture to input, but the CPU
                // reference gets null depth.
                PostCpu.Img depth = c.depth() == DepthKind.DEVICE ? dDev : (c.flip() ? dLogF : dLog);
                int depthTex = c.depth() == DepthKind.DEVICE ? tex[1] : (c.flip() ? tex[3] : tex[2]);
                PostInput in = PostSynthScene.input(c, tex[0], depthTex);

                int w = c.outW();
                int h = c.outH();
                int[] out = newTarget(w, h);
                PostChain.Result r;
                byte[] gpu;
                // The inner finally frees the temporary framebuffer and texture even when run or
                // read throws, and the outer catch then reports the failure.
                try {
                    r = PostChain.run(new PostPlan(c.p(), in, w, h, c.px()), out[1], PostChain.Mode.EXPORT);
                    gpu = read(out[1], w, h);
                } finally {
                    deleteTarget(out);
                }
                // Эталон считается в той же точности буферов, что и GPU.
                boolean f16 = PostGl.float16();
                PostCpu.Out cpu = PostCpu.run(new PostPlan(c.p(), in, w, h, c.px()), color,
                        c.depth() == DepthKind.NONE ? null : depth, f16);

                // MAE и максимум по RGB, альфа не сравнивается.
                double sum = 0;
                int max = 0;
                // Steps one RGBA pixel at a time and skips the alpha byte; & 0xff turns the signed
                // bytes into 0..255.
                for (int i = 0; i < gpu.length; i += 4) {
                    for (int k = 0; k < 3; k++) {
                        int d = Math.abs((gpu[i + k] & 0xff) - (cpu.rgba()[i + k] & 0xff));
                        sum += d;
                        max = Math.max(max, d);
                    }
                }
                // Averaged over all RGB samples: for a 2×2 output with a total difference of 6,
                // MAE = 6 / 12 = 0.5, which passes the 1.0 limit.
                double mae = sum / (w * h * 3.0);

                // Без глубины haze/rays/dof не выполняются — из ожидаемого порядка их убираем.
                List<String> want = new ArrayList<>(c.p().passes());
                if (c.depth() == DepthKind.NONE) want.removeAll(List.of("haze", "rays", "dof"));
                // The GPU must run exactly the planned passes (minus the depth passes when there
                // is no depth), and the CPU reference must report the same sequence.
                boolean orderOk = r.ran().equals(want) && r.ran().equals(cpu.ran());
                // copy обязан совпасть байт-в-байт.
                boolean ok = r.ok() && orderOk && ("copy".equals(c.name()) ? max == 0 : mae <= 1.0);
                rows.add(new Row(c.name(), mae, max, orderOk, ok, r.ran(), r.failedPass()));
                strips.add(new Strip(c.name(), w, h, gpu, cpu.rgba()));
            }
        } catch (Throwable t) {
            // Any Throwable, GL errors included, becomes the returned message, so the wpost poll
            // still ends with a string; the finally below still deletes the uploaded textures.
            DaldelinSS.LOG.error("DaldelinSS post: synth упал", t);
            return "synth: сбой — " + t;
        } finally {
            QuickGl.Saved s = QuickGl.save(false);
            // Entries are still 0 when upload was never reached, and those are skipped; the
            // restore runs even if a delete throws.
            try { for (int t : tex) if (t != 0) GL11C.glDeleteTextures(t); } finally { QuickGl.restore(s); }
        }

        int good = 0;
        List<String> lines = new ArrayList<>();
        for (Row r : rows) {
            if (r.ok) good++;
            // Example line: "✓ copy MAE 0.000 max 0 ran copy"; an empty ran list prints "—", and
            // the order and failure notes are appended only when they apply.
            lines.add(String.format(Locale.ROOT,
                    "%s %s MAE %.3f max %d ran %s%s%s",
                    r.ok ? "✓" : "✗", r.name, r.mae, r.max,
                    r.ran.isEmpty() ? "—" : String.join("→", r.ran),
                    r.orderOk ? "" : " ПОРЯДОК≠ПЛАН",
                    r.failed == null ? "" : " failed " + r.failed));
        }
        String head = String.format(Locale.ROOT,
                "synth%s · %d/%d сошлись (MAE ≤ 1, копия 0, ran = план) · буферы %s",
                what.isEmpty() ? "" : " " + what, good, rows.size(), PostGl.float16() ? "RGBA16F" : "RGBA8");
        DaldelinSS.LOG.info("DaldelinSS post: {}\n  {}", head, String.join("\n  ", lines));
        // Only reached on success, so a failed run writes no PNGs.
        writeStrips(strips);
        return head + " ¦ " + String.join(" ¦ ", lines);
    }

    /** 8-битный RGBA8 (color, kind 0), 32F (depth, kind 1) или 16 бит (depth, kind 2). */
    private static int upload(PostCpu.Img img, int kind) {
        QuickGl.Saved s = QuickGl.save(true, true);
        // Bytes per texel: 4 for RGBA8, 4 for one float, 2 for one unsigned short. A 64×64 depth
        // of kind 2 therefore needs 8192 bytes.
        int bpp = kind == 0 ? 4 : kind == 1 ? 4 : 2;
        ByteBuffer buf = MemoryUtil.memAlloc(img.w * img.h * bpp);
        try {
            for (int i = 0; i < img.w * img.h; i++) {
                if (kind == 0) {
                    // Channels in 0..1 map to 0..255 with rounding, so 0.5 becomes 128; the byte
                    // cast wraps 255 to -1, which GL reads back as 255 unsigned.
                    for (int k = 0; k < 4; k++) buf.put((byte) Math.round(img.d[i * 4 + k] * 255f));
                } else if (kind == 1) {
                    // Depth kinds read only the first of the four floats per pixel.
                    buf.putFloat(img.d[i * 4]);
                } else {
                    // 0.5 × 65535 = 32767.5, which rounds to 32768; values up to 65535 wrap in the
                    // short cast and are read back unsigned by GL.
                    buf.putShort((short) Math.round(img.d[i * 4] * 65535f));
                }
            }
            // flip sets the position back to 0 and the limit to the bytes written, so GL reads
            // exactly the filled data.
            buf.flip();

            int t = GL11C.glGenTextures();
            GL13C.glActiveTexture(GL13C.GL_TEXTURE0);
            GL11C.glBindTexture(GL11C.GL_TEXTURE_2D, t);
            GL11C.glTexParameteri(GL11C.GL_TEXTURE_2D, GL11C.GL_TEXTURE_MIN_FILTER, GL11C.GL_NEAREST);
            GL11C.glTexParameteri(GL11C.GL_TEXTURE_2D, GL11C.GL_TEXTURE_MAG_FILTER, GL11C.GL_NEAREST);
            GL11C.glTexParameteri(GL11C.GL_TEXTURE_2D, GL11C.GL_TEXTURE_WRAP_S, GL12C.GL_CLAMP_TO_EDGE);
            GL11C.glTexParameteri(GL11C.GL_TEXTURE_2D, GL11C.GL_TEXTURE_WRAP_T, GL12C.GL_CLAMP_TO_EDGE);
            // Шаг строки по умолчанию = 4 — для 1-канальной GL_RED съест строки.
            GL11C.glPixelStorei(GL11C.GL_UNPACK_ALIGNMENT, 1);

            if (kind == 0) {
                GL11C.glTexImage2D(GL11C.GL_TEXTURE_2D, 0, GL11C.GL_RGBA8, img.w, img.h, 0,
                        GL11C.GL_RGBA, GL11C.GL_UNSIGNED_BYTE, buf);
            } else if (kind == 1) {
                GL11C.glTexImage2D(GL11C.GL_TEXTURE_2D, 0, GL30C.GL_R32F, img.w, img.h, 0,
                        GL11C.GL_RED, GL11C.GL_FLOAT, buf);
            } else {
                GL11C.glTexImage2D(GL11C.GL_TEXTURE_2D, 0, GL30C.GL_R16, img.w, img.h, 0,
                        GL11C.GL_RED, GL11C.GL_UNSIGNED_SHORT, buf);
            }
            return t;
        } finally {
            MemoryUtil.memFree(buf);
            QuickGl.restore(s);
        }
    }

    private static int[] newTarget(int w, int h) {
        QuickGl.Saved s = QuickGl.save(true, true);
        try {
            int t = GL11C.glGenTextures();
            GL13C.glActiveTexture(GL13C.GL_TEXTURE0);
            GL11C.glBindTexture(GL11C.GL_TEXTURE_2D, t);
            GL11C.glTexParameteri(GL11C.GL_TEXTURE_2D, GL11C.GL_TEXTURE_MIN_FILTER, GL11C.GL_NEAREST);
            GL11C.glTexParameteri(GL11C.GL_TEXTURE_2D, GL11C.GL_TEXTURE_MAG_FILTER, GL11C.GL_NEAREST);
            // Storage is allocated with null data; the content comes from the post chain run that
            // draws into this target.
            GL11C.glTexImage2D(GL11C.GL_TEXTURE_2D, 0, GL11C.GL_RGBA8, w, h, 0, GL11C.GL_RGBA, GL11C.GL_UNSIGNED_BYTE,
                    (ByteBuffer) null);
            int f = GL30C.glGenFramebuffers();
            GL30C.glBindFramebuffer(GL30C.GL_FRAMEBUFFER, f);
            GL30C.glFramebufferTexture2D(GL30C.GL_FRAMEBUFFER, GL30C.GL_COLOR_ATTACHMENT0, GL11C.GL_TEXTURE_2D, t, 0);
            // Index 0 is the texture and index 1 is the framebuffer; synth renders into and reads
            // from out[1], and deleteTarget expects this order.
            return new int[] {t, f};
        } finally {
            // Restoring the saved state undoes the texture and framebuffer bindings made above, so
            // they do not leak into later GL work.
            QuickGl.restore(s);
        }
    }

    private static void deleteTarget(int[] tf) {
        QuickGl.Saved s = QuickGl.save(false);
        try {
            GL30C.glDeleteFramebuffers(tf[1]);
            GL11C.glDeleteTextures(tf[0]);
        } finally {
            QuickGl.restore(s);
        }
    }

    /** RGBA8 с нижней-левой {@code (0,0)} из FBO (читается приёмник прогона). */
    private static byte[] read(int fbo, int w, int h) {
        QuickGl.Saved s = QuickGl.save(false);
        ByteBuffer buf = MemoryUtil.memAlloc(w * h * 4);
        try {
            // With no pixel pack buffer bound, glReadPixels writes into buf in client memory
            // rather than into a GL buffer.
            GL15C.glBindBuffer(GL21C.GL_PIXEL_PACK_BUFFER, 0);
            // RGBA8 rows are 4·w bytes, so an alignment of 4 adds no padding and the w·h·4
            // allocation fits exactly.
            GL11C.glPixelStorei(GL11C.GL_PACK_ALIGNMENT, 4);
            GL30C.glBindFramebuffer(GL30C.GL_READ_FRAMEBUFFER, fbo);
            GL11C.glReadPixels(0, 0, w, h, GL11C.GL_RGBA, GL11C.GL_UNSIGNED_BYTE, buf);
            byte[] b = new byte[w * h * 4];
            buf.get(b);
            return b;
        } finally {
            MemoryUtil.memFree(buf);
            QuickGl.restore(s);
        }
    }

    /**
     * PNG-полосы gpu|cpu|разница×8 (каждый пиксель увеличен в 4 раза) пишутся на фоновом
     * IO-потоке в каталог {@code synth-<время>}.
     */
    private static void writeStrips(List<Strip> strips) {
        // The timestamp is taken on the calling thread, so every strip of one run goes into the
        // same directory.
        String stamp = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss"));
        // Any failure inside the task is only logged as a warning, so the summary already returned
        // by synth does not change.
        SsThreads.run(SsThreads.io(), "wpost synth: картинки", () -> {
            try {
                Path dir = SsPaths.ensure(SsPaths.root().resolve("spike").resolve("post").resolve("synth-" + stamp));
                for (Strip s : strips) {
                    int k = 4;
                    // Three panels side by side, each scaled by k = 4: for w = 16 and h = 8 the
                    // PNG is 192 × 32.
                    int W = s.w * 3 * k;
                    int H = s.h * k;
                    try (class_1011 img = new class_1011(W, H, false)) {
                        for (int y = 0; y < H; y++) {
                            // With h = 8 and k = 4, output rows y = 0..3 come from GL row 7, so
                            // the top of the PNG shows the last row read.
                            int row = s.h - 1 - (y / k); // картинка сверху вниз, GL-чтение снизу вверх
                            for (int x = 0; x < W; x++) {
                                // With w = 16 and k = 4, x = 100 gives part 100 / 64 = 1 (cpu) and
                                // px = (100 % 64) / 4 = 9; at GL row 7 that is byte index (7·16 +
                                // 9)·4 = 484.
                                int part = x / (s.w * k);
                                int px = (x % (s.w * k)) / k;
                                int i = (row * s.w + px) * 4;
                                int r, g, b;
                                if (part < 2) { // gpu | cpu
                                    byte[] src = part == 0 ? s.gpu : s.cpu;
                                    r = src[i] & 0xff;
                                    g = src[i + 1] & 0xff;
                                    b = src[i + 2] & 0xff;
                                } else { // |разница| ×8
                                    // The difference is amplified eightfold and capped: 3 becomes
                                    // 24, while 40 would give 320 and is clamped to 255.
                                    r = Math.min(255, 8 * Math.abs((s.gpu[i] & 0xff) - (s.cpu[i] & 0xff)));
                                    g = Math.min(255, 8 * Math.abs((s.gpu[i + 1] & 0xff) - (s.cpu[i + 1] & 0xff)));
                                    b = Math.min(255, 8 * Math.abs((s.gpu[i + 2] & 0xff) - (s.cpu[i + 2] & 0xff)));
                                }
                                // Alpha is forced to opaque, and red sits in the low byte of the
                                // packed value passed to method_4305.
                                img.method_4305(x, y, 0xFF000000 | (b << 16) | (g << 8) | r);
                            }
                        }
                        // The file is named after the case, so two cases with the same name in one
                        // run would overwrite each other's PNG.
                        img.method_4314(dir.resolve(s.name + ".png"));
                    }
                }
            } catch (Exception e) {
                DaldelinSS.LOG.warn("DaldelinSS post: картинки synth не записаны — {}", e.toString());
            }
        });
    }
}
