/*
 * Exports one quick-capture frame as an image. It runs in three stages: an IO thread reads the
 * frame JSON and builds the text lines, the quick thread decodes the stored PNG (or takes an
 * in-memory RGBA buffer) and crops and flips it along with an optional 16-bit depth image, and a
 * task queued through method_18858 renders it. That render step checks the VRAM budget, runs the
 * post chain and draws the text. A Job carries every buffer and setting between the stages.
 * FrameExport.begin opens each export, and every failure goes through fail to FrameExport.finish,
 * which reports a Result to the caller's consumer.
 */
package ignis.votivess.frame;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;

import ignis.votivess.DaldelinSS;
import ignis.votivess.core.SsPaths;
import ignis.votivess.core.SsThreads;
import ignis.votivess.logs.FormatBook;
import ignis.votivess.model.FxNames;
import ignis.votivess.model.ProjectLog;
import ignis.votivess.model.ProjectState;
import ignis.votivess.quick.QuickFrameStore;
import ignis.votivess.quick.session.QuickFrameMeta;
import ignis.votivess.render.VramBudget;
import ignis.votivess.render.post.PostChain;
import ignis.votivess.render.post.PostInput;
import ignis.votivess.render.post.PostParams;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.IntBuffer;
import java.nio.ShortBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import net.minecraft.class_310;
import net.minecraft.class_6367;

import org.lwjgl.opengl.GL11C;
import org.lwjgl.opengl.GL12C;
import org.lwjgl.opengl.GL13C;
import org.lwjgl.opengl.GL30C;
import org.lwjgl.stb.STBImage;
import org.lwjgl.system.MemoryStack;
import org.lwjgl.system.MemoryUtil;

public final class QuickExport {

    private QuickExport() {}

    /**
     * Each constant mirrors a FrameExport.Fail constant, and failure() maps one to the other by
     * name.
     */
    public enum Failure { BUSY, NO_FRAME, NO_SPACE, NO_VRAM, RENDER }

    /**
     * A null failure means success (see ok()). freeMb and needMb stay -1 unless the failure is
     * NO_VRAM, because answer forwards the job's figures only in that case.
     */
    public record Result(Path file, Failure failure, String detail, boolean effects,
                         int freeMb, int needMb) {
        /**
         * Sets effects to false and both VRAM figures to -1, so message() gives the plain NO_VRAM
         * text with no numbers.
         */
        public Result(Path file, Failure failure, String detail) {
            this(file, failure, detail, false, -1, -1);
        }

        public boolean ok() {
            return failure == null;
        }

        public String fileName() {
            return file == null ? null : file.getFileName().toString();
        }

        /** Провал из-за нехватки видеопамяти при экспорте с эффектами. */
        public boolean vramForEffects() {
            return failure == Failure.NO_VRAM && effects;
        }

        /** Имя файла при успехе; при провале — причина, пригодная показать игроку. */
        public String message() {
            if (failure == null) return fileName();
            return switch (failure) {
                case BUSY -> "";
                case NO_SPACE -> "Кадр не сохранён: нет места на диске";
                case NO_FRAME, RENDER -> "Кадр не сохранён: ошибка рендера, подробности в логе";
                // With effects on, numbers are shown only when both figures are valid. For
                // example, freeMb 300 and needMb 812 read as "свободно 300 МБ, нужно ≈ 812 МБ". A
                // GL out-of-memory failure resets freeMb to -1 in render, so that case falls
                // through to the generic effects text.
                case NO_VRAM -> !effects
                        ? "Кадр не сохранён: не хватило видеопамяти"
                        : freeMb >= 0 && needMb > 0
                        ? "Эффектам не хватило видеопамяти: свободно " + freeMb
                                + " МБ, нужно ≈ " + needMb + " МБ"
                        : "Кадр не сохранён: эффектам не хватило видеопамяти";
            };
        }

        /** Короткий вариант message() для нехватки видеопамяти на эффектах. */
        public String shortMessage() {
            // Only an effects-related NO_VRAM gets the short form; every other outcome, success
            // included, falls back to message().
            if (failure != Failure.NO_VRAM || !effects) return message();
            return freeMb >= 0 && needMb > 0
                    ? "Эффектам мало видеопамяти: " + freeMb + " из ≈ " + needMb + " МБ"
                    : "Эффектам не хватило видеопамяти";
        }
    }

    public static boolean busy() {
        return FrameExport.busy();
    }

    /** Экспорт кадра в папку скриншотов. */
    public static void export(String base, int n, ProjectState state, Consumer<Result> onMain) {
        export(base, n, state, null, onMain);
    }

    /** lines — готовые строки текста; null — взять из логов проекта. */
    public static void export(String base, int n, ProjectState state,
                              Map<String, ProjectLog.RpLine> lines, Consumer<Result> onMain) {
        export(base, n, state, lines, false, onMain);
    }

    /**
     * @param noEffects true — кадр экспортируется без пост-эффектов.
     */
    public static void export(String base, int n, ProjectState state,
                              Map<String, ProjectLog.RpLine> lines, boolean noEffects,
                              Consumer<Result> onMain) {
        // GL state and the job lifecycle are touched from the render thread, so a call from any
        // other thread fails the assertion here.
        RenderSystem.assertOnRenderThread();
        var job = new Job(base, n, state, lines, onMain);
        // The shorter overloads reach this one with lines null (text comes from the project logs)
        // and noEffects false.
        job.outDir = SsPaths.screenshotsDir();
        job.noEffects = noEffects;
        start(job);
    }

    /** Задание быстрого экспорта: кроп кадра снизу вверх, глубина, пост-цепочка и замер видеопамяти. */
    static final class Job extends FrameExport.Job {
        final Consumer<Result> onMain;
        /** Кадр, переданный в памяти вместо файла на диске. */
        ByteBuffer syntheticRgba;
        /**
         * When set, the full uncropped RGBA capture is kept in capture after cropping: a fresh
         * copy for decoded files, or the moved synthetic buffer itself.
         */
        boolean keepCapture;
        /** Размер отснятого кадра. */
        int capW, capH;
        FrameCrop.Rect crop;
        /**
         * crop4 holds the cropped, bottom-up RGBA8 pixels until render uploads them and frees it.
         * capture is the optional full frame.
         */
        ByteBuffer capture, crop4;
        PostParams post;
        QuickFrameMeta frameMeta;
        /**
         * Cropped and flipped exactly like crop4, or null when there is no depth file or it could
         * not be read.
         */
        ShortBuffer depth16;
        /** Включённые глубинные эффекты, чьи проходы не отработали (см. dropped). */
        Set<String> dropped = Set.of();
        /**
         * Read once when the job is built, so a toggle changed mid-export does not change which
         * buffers render reads back.
         */
        final boolean textCheckOn = WorkshopExport.textCheck;
        /**
         * Pixels read back before the text is drawn; check compares them with the final pixels.
         */
        ByteBuffer before;
        /** Экспорт без пост-эффектов. */
        boolean noEffects;
        /** Экспорт пошёл через пост-цепочку. */
        boolean hadEffects;
        /** Замер цепочки при нехватке видеопамяти, мегабайты; -1 — не снимали. */
        int vramFreeMb = -1, vramNeedMb = -1;

        Job(String base, int n, ProjectState state,
            Map<String, ProjectLog.RpLine> lines, Consumer<Result> onMain) {
            super(base, n, state, lines);
            this.onMain = onMain;
        }

        /**
         * Width and height come from the crop rectangle, so they are only valid after cropAndFlip
         * has run on the quick thread.
         */
        @Override
        int w() {
            return crop.w();
        }

        @Override
        int h() {
            return crop.h();
        }

        @Override
        PngMetaWriter.Meta meta() {
            // «look» — только то, что нарисовала цепочка; без цепочки — NONE
            FrameMeta.Look look = post == null ? FrameMeta.Look.NONE
                    : FrameLook.look(state.frame(), dropped);
            return FrameMeta.build(FrameExport.software(), "quick", base, n, wall, w(), h(),
                    aspect.id, pack, FrameExport.metaLines(frameLines), look, null);
        }

        @Override
        void answer(FrameExport.Outcome o) {
            // VRAM figures are passed on only for NO_VRAM; every other outcome reports -1 for
            // both.
            Failure f = failure(o.fail());
            boolean vram = f == Failure.NO_VRAM;
            onMain.accept(new Result(o.file(), f, o.detail(), hadEffects,
                    vram ? vramFreeMb : -1, vram ? vramNeedMb : -1));
        }

        @Override
        void free() {
            // Releases every native buffer the job may still own. Nulling the fields makes a
            // second call a no-op, and because start moves syntheticRgba into capture, the same
            // block is never freed twice.
            if (syntheticRgba != null) MemoryUtil.memFree(syntheticRgba);
            if (capture != null) MemoryUtil.memFree(capture);
            if (crop4 != null) MemoryUtil.memFree(crop4);
            if (depth16 != null) MemoryUtil.memFree(depth16);
            if (before != null) MemoryUtil.memFree(before);
            before = crop4 = capture = syntheticRgba = null;
            depth16 = null;
        }

        @Override
        void check() {
            // Runs only when text checking captured a before image and the final pixels and layout
            // exist. The result goes to WorkshopExport.lastTextCheck.
            if (before == null || pixels == null || layout == null) return;
            WorkshopExport.lastTextCheck = base + "/" + n + " " + w() + "×" + h() + " quick "
                    + TextCheck.run(layout, before, pixels, w(), h());
        }
    }

    private static Failure failure(FrameExport.Fail f) {
        // No failure maps to null, which Result treats as success.
        if (f == null) return null;
        return switch (f) {
            case BUSY -> Failure.BUSY;
            case NO_FRAME -> Failure.NO_FRAME;
            case NO_SPACE -> Failure.NO_SPACE;
            case NO_VRAM -> Failure.NO_VRAM;
            case RENDER -> Failure.RENDER;
        };
    }

    /** Текст собирается на IO-потоке, кадр декодируется на потоке quick, рендер — на главном потоке. */
    static void start(Job job) {
        // If FrameExport.begin refuses the job, nothing is scheduled and onMain is not called from
        // here.
        if (!FrameExport.begin(job)) return;
        var mc = class_310.method_1551();
        SsThreads.run(SsThreads.io(), "экспорт кадра " + job.base + "/" + job.n + ": текст", () -> {
            try {
                readMeta(job);
                // With noEffects the chain is skipped entirely. chainParams can also return null
                // when the effects are an identity or no chain is available.
                job.post = job.noEffects ? null : chainParams(job.state.frame());
                // У кадра из памяти JSON на диске нет
                if (job.post != null && job.syntheticRgba == null)
                    job.frameMeta = frameMeta(QuickFrameStore.meta(job.base, job.n));
                FormatBook book = FrameText.loadBook();
                // Lines passed in by the caller win; only null triggers loading them from the
                // project logs.
                if (job.lines == null) job.lines = FrameExport.frameLinesFromLogs(job.state);
                job.frameLines = FrameText.lines(job.state.text(), job.lines, book);
                job.specs = FrameText.specs(job.state.text(), job.lines, book);
            } catch (NoFrame e) {
                mc.method_18858(() -> fail(job, FrameExport.Fail.NO_FRAME, e.getMessage()));
                return;
            } catch (Throwable t) {
                DaldelinSS.LOG.error("DaldelinSS frame: текст экспорта {}/{} не собран", job.base, job.n, t);
                mc.method_18858(() -> fail(job, FrameExport.Fail.RENDER, t.toString()));
                return;
            }
            // The decode stage is started from inside the text stage, so it never runs if text
            // assembly failed.
            SsThreads.run(SsThreads.quick(), "экспорт кадра " + job.base + "/" + job.n + ": кадр", () -> {
                try {
                    ByteBuffer rgba = job.syntheticRgba != null ? job.syntheticRgba : decode(job);
                    if (job.syntheticRgba == null) {
                        // The full-frame copy is taken before the STB buffer is released. The
                        // finally block frees that buffer even if cropping throws.
                        try {
                            if (job.keepCapture) {
                                job.capture = MemoryUtil.memAlloc(rgba.capacity());
                                MemoryUtil.memCopy(rgba, job.capture);
                            }
                            cropAndFlip(job, rgba);
                        } finally {
                            STBImage.stbi_image_free(rgba);
                        }
                        // Depth is read only for frames loaded from disk and only when the chain
                        // asks for it; a synthetic frame never gets depth16.
                        if (job.post != null && job.post.needsDepth()) decodeDepth(job);
                    } else {
                        // Ownership of the synthetic buffer moves to capture, and the field is
                        // nulled so free() cannot release it twice.
                        job.capture = job.syntheticRgba;
                        job.syntheticRgba = null;
                        cropAndFlip(job, job.capture);
                        if (!job.keepCapture) {
                            MemoryUtil.memFree(job.capture);
                            job.capture = null;
                        }
                    }
                    // Глубины нет — цепочка собирается без глубинных эффектов
                    if (job.post != null && job.depth16 == null && job.post.needsDepth())
                        job.post = chainParams(FxNames.withoutDepthEffects(job.state.frame()));
                } catch (NoFrame e) {
                    mc.method_18858(() -> fail(job, FrameExport.Fail.NO_FRAME, e.getMessage()));
                    return;
                } catch (Throwable t) {
                    DaldelinSS.LOG.error("DaldelinSS frame: подготовка экспорта {}/{} упала", job.base, job.n, t);
                    mc.method_18858(() -> fail(job, FrameExport.Fail.RENDER, t.toString()));
                    return;
                }
                // Every buffer is ready here; the GL work is queued through method_18858.
                mc.method_18858(() -> render(job));
            });
        });
    }

    private static void fail(Job job, FrameExport.Fail f, String detail) {
        FrameExport.finish(job, new FrameExport.Outcome(null, f, detail));
    }

    /** Кадр или его JSON не прочитаны. */
    private static final class NoFrame extends Exception {
        NoFrame(String msg) {
            super(msg);
        }
    }

    /** Время съёмки, шейдерпак и соотношение сторон кадра. */
    private static void readMeta(Job job) throws NoFrame {
        // A synthetic frame has no JSON: its time defaults to now when unset and its pack stays
        // null.
        if (job.syntheticRgba != null) {
            if (job.wall == 0) job.wall = System.currentTimeMillis();
            job.aspect = FrameCrop.Aspect.of(job.state.view().aspect());
            return;
        }
        Path json = QuickFrameStore.meta(job.base, job.n);
        try {
            JsonObject o = JsonParser.parseString(Files.readString(json, StandardCharsets.UTF_8)).getAsJsonObject();
            // A missing "wall" field falls back to the JSON file's last-modified time.
            job.wall = o.has("wall") ? o.get("wall").getAsLong() : Files.getLastModifiedTime(json).toMillis();
            JsonObject pack = o.has("pack") && o.get("pack").isJsonObject() ? o.getAsJsonObject("pack") : null;
            // The pack name is recorded only when pack.iris is true and name is present and not
            // null; otherwise pack is null.
            boolean iris = pack != null && pack.has("iris") && pack.get("iris").getAsBoolean();
            job.pack = iris && pack.has("name") && !pack.get("name").isJsonNull()
                    ? pack.get("name").getAsString() : null;
        } catch (IOException | RuntimeException e) {
            throw new NoFrame("JSON кадра не прочитан: " + e);
        }
        job.aspect = FrameCrop.Aspect.of(job.state.view().aspect());
    }

    private static ByteBuffer decode(Job job) throws NoFrame {
        Path file = QuickFrameStore.color(job.base, job.n);
        ByteBuffer bytes = null;
        try (var ch = FileChannel.open(file, StandardOpenOption.READ)) {
            long size = ch.size();
            // memAlloc takes an int size, so empty files and files over Integer.MAX_VALUE bytes
            // are rejected before allocating.
            if (size <= 0 || size > Integer.MAX_VALUE)
                throw new NoFrame("размер " + size);
            bytes = MemoryUtil.memAlloc((int) size);
            while (bytes.hasRemaining() && ch.read(bytes) >= 0) ;
            bytes.flip();
            try (MemoryStack stack = MemoryStack.stackPush()) {
                IntBuffer w = stack.mallocInt(1), h = stack.mallocInt(1), comp = stack.mallocInt(1);
                // Asking for 4 channels makes STB return RGBA for any source layout, which
                // cropAndFlip's 4-byte stride relies on.
                ByteBuffer rgba = STBImage.stbi_load_from_memory(bytes, w, h, comp, 4);
                if (rgba == null) throw new NoFrame("PNG не разобран: " + STBImage.stbi_failure_reason());
                job.capW = w.get(0);
                job.capH = h.get(0);
                return rgba;
            }
        } catch (IOException e) {
            throw new NoFrame("PNG кадра не прочитан: " + e);
        } finally {
            // Only the encoded bytes are freed here; the decoded buffer belongs to the caller,
            // which releases it with stbi_image_free.
            if (bytes != null) MemoryUtil.memFree(bytes);
        }
    }

    /** Параметры пост-цепочки; null, если эффектов нет или цепочка недоступна. */
    static PostParams chainParams(ProjectState.Frame frame) {
        try {
            PostParams p = PostParams.of(frame);
            // An identity chain changes nothing, so it is treated the same as no effects and
            // returns null.
            return p.identity() ? null : p;
        } catch (UnsupportedOperationException e) {
            // The warning is logged once per process through a static flag shared by all exports.
            if (!noChainWarned) {
                noChainWarned = true;
                DaldelinSS.LOG.warn("DaldelinSS frame: пост-цепочки нет ({}) — быстрый кадр без эффектов", e.getMessage());
            }
            return null;
        }
    }

    private static boolean noChainWarned;

    /** Камера и небо кадра; null, если не прочитаны. */
    private static QuickFrameMeta frameMeta(Path json) {
        try {
            return QuickFrameMeta.read(json);
        } catch (Throwable t) {
            DaldelinSS.LOG.warn("DaldelinSS frame: cam/sky {} не прочитаны: {}", json.getFileName(), t.toString());
            return null;
        }
    }

    private static void decodeDepth(Job job) {
        Path file = QuickFrameStore.depth(job.base, job.n);
        // A missing depth file is not an error: depth16 stays null and start drops the depth
        // effects.
        if (!Files.isRegularFile(file)) return;
        ByteBuffer bytes = null;
        ShortBuffer px = null;
        try (var ch = FileChannel.open(file, StandardOpenOption.READ)) {
            long size = ch.size();
            if (size <= 0 || size > Integer.MAX_VALUE)
                throw new IOException("размер " + size);
            bytes = MemoryUtil.memAlloc((int) size);
            while (bytes.hasRemaining() && ch.read(bytes) >= 0) ;
            bytes.flip();
            int w, h;
            // Глубина грузится как 16 бит, один канал
            try (MemoryStack s = MemoryStack.stackPush()) {
                IntBuffer pw = s.mallocInt(1), ph = s.mallocInt(1), pc = s.mallocInt(1);
                px = STBImage.stbi_load_16_from_memory(bytes, pw, ph, pc, 1);
                if (px == null) throw new IOException("STB: " + STBImage.stbi_failure_reason());
                w = pw.get(0);
                h = ph.get(0);
            }
            // The crop rectangle was computed for the colour capture, so depth of any other size
            // would be cropped at wrong offsets.
            if (w != job.capW || h != job.capH)
                throw new IOException("глубина " + w + "×" + h
                        + " при кадре " + job.capW + "×" + job.capH);
            // Ровно тот же кроп и тот же flip, что у RGBA8-кадра: глубина и цвет совпадают до пикселя
            int cropW = job.crop.w();
            int cropH = job.crop.h();
            ShortBuffer out = MemoryUtil.memAllocShort(cropW * cropH);
            long src = MemoryUtil.memAddress(px), dst = MemoryUtil.memAddress(out);
            // Each depth sample is 2 bytes, so a row of cropW samples is cropW*2 bytes.
            long row = cropW * 2L;
            for (int r = 0; r < cropH; r++) {
                // Rows are copied bottom-up, just like in cropAndFlip. Output row 0 is source row
                // crop.y + cropH - 1, which gives GL's bottom-left origin.
                int srcRow = job.crop.y() + (cropH - 1 - r);
                int srcX = job.crop.x();
                // Example: crop x 10, y 20, cropH 100, capW 1920. Output row 0 reads source row
                // 119 at byte offset (119*1920+10)*2 = 438,700, and output row 99 reads source row
                // 20.
                MemoryUtil.memCopy(src + ((long) srcRow * job.capW + srcX) * 2L, dst + r * row, row);
            }
            job.depth16 = out;
        } catch (IOException | RuntimeException e) {
            DaldelinSS.LOG.warn("DaldelinSS frame: глубина {}/{} не прочитана — без эффектов по глубине: {}",
                    job.base, job.n, e.toString());
        } finally {
            if (px != null) STBImage.stbi_image_free(px);
            if (bytes != null) MemoryUtil.memFree(bytes);
        }
    }

    /**
     * Creates a single-level R16 texture with linear filtering and edge clamping from the cropped
     * depth samples, and returns the texture name for render to delete.
     */
    private static int uploadDepth(int w, int h, ShortBuffer px) {
        int tex = GlStateManager._genTexture();
        GlStateManager._activeTexture(GL13C.GL_TEXTURE0);
        GlStateManager._bindTexture(tex);
        GlStateManager._texParameter(GL11C.GL_TEXTURE_2D, GL11C.GL_TEXTURE_MIN_FILTER, GL11C.GL_LINEAR);
        GlStateManager._texParameter(GL11C.GL_TEXTURE_2D, GL11C.GL_TEXTURE_MAG_FILTER, GL11C.GL_LINEAR);
        GlStateManager._texParameter(GL11C.GL_TEXTURE_2D, GL11C.GL_TEXTURE_WRAP_S, GL12C.GL_CLAMP_TO_EDGE);
        GlStateManager._texParameter(GL11C.GL_TEXTURE_2D, GL11C.GL_TEXTURE_WRAP_T, GL12C.GL_CLAMP_TO_EDGE);
        GlStateManager._texParameter(GL11C.GL_TEXTURE_2D, GL12C.GL_TEXTURE_MAX_LEVEL, 0);
        // Rows of 16-bit samples are only 2-byte aligned; width 101 gives 202-byte rows, which a
        // 4-byte unpack alignment would misread.
        GL11C.glPixelStorei(GL11C.GL_UNPACK_ALIGNMENT, 2);
        try {
            GL11C.glTexImage2D(GL11C.GL_TEXTURE_2D, 0, GL30C.GL_R16, w, h, 0, GL11C.GL_RED, GL11C.GL_UNSIGNED_SHORT, px);
        } finally {
            // The alignment is set back to 4 in finally, even if the upload throws.
            GL11C.glPixelStorei(GL11C.GL_UNPACK_ALIGNMENT, 4);
        }
        return tex;
    }

    /**
     * Включённые глубинные эффекты, чьих проходов нет среди отработавших.
     *
     * @param ran имена реально отработавших проходов из {@link PostChain.Result#ran()}
     */
    static Set<String> dropped(ProjectState.Frame f, List<String> ran) {
        // Checks each id in FrameLook.DEPTH_EFFECTS against the frame's current settings. Any id
        // other than haze or rays is read through dof. The result is immutable.
        var out = new HashSet<String>();
        var e = f.effects();
        for (String id : FrameLook.DEPTH_EFFECTS) {
            boolean onNow = switch (id) {
                case "haze" -> e.haze().on();
                case "rays" -> e.rays().on();
                default -> e.dof().on();
            };
            if (onNow && !ranPass(ran, id)) out.add(id);
        }
        return Set.copyOf(out);
    }

    /** Имя прохода совпадает с id либо начинается с id и суффикса «_». */
    private static boolean ranPass(List<String> ran, String id) {
        if (ran == null) return false;
        // A prefix match lets a pass such as "rays_blur" count as rays. A null list counts as
        // nothing ran, so every enabled depth effect is reported as dropped.
        for (String n : ran) if (n.equals(id) || n.startsWith(id + "_")) return true;
        return false;
    }

    private static void cropAndFlip(Job job, ByteBuffer rgba) {
        // The rectangle comes from the capture size, the view's aspect and this frame's own crop
        // setting.
        job.crop = FrameCrop.rect(job.capW, job.capH, job.state.view().aspect(), job.state.crop(job.n));
        int w = job.crop.w();
        int h = job.crop.h();
        job.crop4 = MemoryUtil.memAlloc(w * h * 4);
        long src = MemoryUtil.memAddress(rgba), dst = MemoryUtil.memAddress(job.crop4);
        long rowBytes = w * 4L;
        for (int r = 0; r < h; r++) {
            // Rows are written bottom-up. For h 100 and crop.y 20, output row 0 is source row 119
            // and output row 99 is source row 20, giving GL's bottom-left origin.
            int srcRow = job.crop.y() + (h - 1 - r);
            int srcX = job.crop.x();
            MemoryUtil.memCopy(src + ((long) srcRow * job.capW + srcX) * 4L, dst + r * rowBytes, rowBytes);
        }
    }

    private static void render(Job job) {
        var mc = class_310.method_1551();
        int w = job.w();
        int h = job.h();
        // The GL state saved here is restored in finally after every path, including exceptions.
        var saved = FrameExport.ExportGl.save();
        class_6367 fb = null, out = null;
        int depthTex = 0;
        // Stays RENDER unless a VRAM branch changes it, so a failed pass or an exception reports
        // RENDER.
        var kind = FrameExport.Fail.RENDER;
        String why;
        try {
            FrameExport.ExportGl.drainErrors();
            // Text layout uses the cropped size and is fixed before any pixels are drawn.
            job.layout = TextLayout.layout(job.specs, w, h, h, GlyphMetrics.of(mc.field_1772));
            fb = new class_6367(w, h, false, class_310.field_1703);
            FrameExport.ExportGl.upload(fb.method_30277(), w, h, job.crop4);
            // The cropped pixels are freed right after the upload, so they do not add to memory
            // while the chain allocates.
            MemoryUtil.memFree(job.crop4);
            job.crop4 = null;
            if (job.post == null) {
                if (job.textCheckOn) job.before = FrameExport.ExportGl.readSync(fb.field_1476, w, h);
                why = FrameExport.textAndRead(job, fb);
            } else {
                job.hadEffects = true;
                // Видеопамять цепочки, выходного кадра RGBA8 и R16-глубины считается до аллокаций
                long extra = PostChain.exportBytes(w, h, job.post) + 4L * w * h
                        + (job.depth16 != null ? 2L * w * h : 0L);
                int reserve = 128;
                VramBudget.Check budget = VramBudget.checkExtra(extra, reserve);
                job.vramFreeMb = budget.freeMb();
                // The need reported to the player includes the reserve, so it is in the same unit
                // as budget.needMb().
                job.vramNeedMb = budget.needMb() + reserve;
                // On LOW nothing is allocated: the export fails with NO_VRAM and the measured
                // figures.
                if (budget.verdict() == VramBudget.Verdict.LOW) {
                    kind = FrameExport.Fail.NO_VRAM;
                    why = "цепочке " + w + "×" + h + " не хватит видеопамяти: "
                            + VramBudget.describeExtra(budget, reserve);
                } else {
                    if (job.depth16 != null) {
                        // Depth is freed as soon as it is on the GPU.
                        depthTex = uploadDepth(w, h, job.depth16);
                        MemoryUtil.memFree(job.depth16);
                        job.depth16 = null;
                    }
                    // Отдельная цель для результата цепочки
                    out = new class_6367(w, h, false, class_310.field_1703);
                    // The input carries the crop and full capture size along with frameMeta (which
                    // may be null), so the chain can relate the crop to the original frame.
                    PostInput in = QuickPostInput.build(fb.method_30277(), w, h,
                            0, 0, w, h, depthTex, 0, 0, 1, 1, job.frameMeta,
                            job.crop, job.capW, job.capH);
                    PostChain.Result r = PostChain.run(in, job.post, out.field_1476,
                            w, h, PostChain.Mode.EXPORT);
                    // A failed pass ends the export as RENDER, naming the pass.
                    if (!r.ok()) {
                        why = "проход " + r.failedPass() + " упал";
                    } else {
                        // dropped is filled only after a successful run; meta() reads it to
                        // describe the look actually drawn.
                        job.dropped = dropped(job.state.frame(), r.ran());
                        if (job.textCheckOn)
                            job.before = FrameExport.ExportGl.readSync(out.field_1476, w, h);
                        why = FrameExport.textAndRead(job, out);
                    }
                }
            }
            // Нехватка памяти в GL — провал по видеопамяти, без замера
            if (FrameExport.OUT_OF_MEMORY.equals(why)) {
                kind = FrameExport.Fail.NO_VRAM;
                job.vramFreeMb = -1;
            }
        } catch (Throwable t) {
            // The exception text becomes the failure detail; kind keeps whatever value it had
            // reached.
            DaldelinSS.LOG.error("DaldelinSS frame: рендер экспорта {}/{} упал", job.base, job.n, t);
            why = t.toString();
        } finally {
            // Both render targets and the depth texture are released on every path before the GL
            // state is restored.
            if (out != null) out.method_1238();
            if (fb != null) fb.method_1238();
            if (depthTex != 0) GlStateManager._deleteTexture(depthTex);
            FrameExport.ExportGl.restore(saved);
        }
        // A null why means the text and read-back step succeeded, so no failure is sent from here.
        if (why != null) fail(job, kind, why);
    }
}
