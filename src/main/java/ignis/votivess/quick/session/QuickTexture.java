package ignis.votivess.quick.session;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.platform.TextureUtil;

import ignis.votivess.DaldelinSS;
import ignis.votivess.core.SsPaths;
import ignis.votivess.core.SsThreads;
import ignis.votivess.quick.QuickFrameStore;
import ignis.votivess.quick.QuickThumbs;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.IntBuffer;
import java.nio.ShortBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.class_1011;
import net.minecraft.class_1044;
import net.minecraft.class_1060;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3300;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL12;
import org.lwjgl.opengl.GL21;
import org.lwjgl.opengl.GL30;
import org.lwjgl.stb.STBImage;
import org.lwjgl.system.MemoryStack;
import org.lwjgl.system.MemoryUtil;

/**
 * Поставщик кадров быстрой проверки.
 *
 * <p>Две дорожки: полные кадры (цвет и, если есть, глубина) — только вокруг открытого кадра;
 * и маленькие миниатюры — шире, чтобы сетка и лента виделись сразу.
 *
 * <p>Чтение и декодирование идут на фоновом пуле; главный поток лишь поднимает готовую память
 * в видеопамять.
 *
 * <p>Активный поставщик один: он регистрирует себя в {@link #activate} и снимает в
 * {@link #close}. Вне быстрой проверки {@link #activeFull} вернёт {@code null}.
 */
public final class QuickTexture {

    /** Макс. число миниатюр в кэше; самые давние выгружаются. */
    static final int THUMBS_MAX = 64;

    /** Сколько миниатюр грузить по каждую сторону от текущего кадра. */
    static final int THUMBS_AROUND = 5;

    /** На кадрах крупнее этого соседние полные кадры не грузятся — только сам кадр. */
    static final long BIG_CAPTURE_PIXELS = 3686400L;

    public record Full(class_2960 id, int glId, int w, int h,
                       class_2960 depthId, int depthGlId) {
        /**
         * Zero means no depth texture was uploaded for this frame.
         */
        public boolean hasDepth() { return depthGlId != 0; }
    }

    /** Чем рисовать кадр: полным кадром или миниатюрой. */
    public record View(class_2960 id, int w, int h, boolean full) {}

    /**
     * Учёт времени кадра.
     *
     * @param queueMs ожидание в очереди от {@link #request} до начала чтения
     * @param readMs  чтение цветной дорожки из файла
     * @param decodeMs разбор PNG цвета
     * @param uploadMs загрузка готового пикселя в видеопамять
     * @param bytes   размер PNG на диске, байты
     */
    public record Timing(double queueMs, double readMs, double decodeMs, double uploadMs, long bytes) {}

    /**
     * Почему цветная дорожка не пошла. {@link #NO_VRAM} не считается битым кадром — см.
     * {@link #broken}.
     */
    public enum Broken { MISSING, UNREADABLE, NO_MEMORY, NO_VRAM }

    /** Приёмник исходов загрузки цветного кадра; вызывается на главном потоке. */
    public interface Listener {
        void colorReady(QuickDay.Frame frame, Timing timing);
        void colorFailed(QuickDay.Frame frame, String why);
    }

    private static final AtomicInteger TAGS = new AtomicInteger();
    /** Активный поставщик. {@code null} вне быстрой проверки. */
    private static QuickTexture active;

    /** Тег экземпляра в id текстур, чтобы id разных сессий не совпадали. */
    private final String tag = "s" + TAGS.incrementAndGet();

    private final Listener listener;

    /** Полный кадр: цвет, глубина и причина отказа. */
    private static final class Slot {
        final QuickDay.Frame frame;
        class_2960 colorId;
        ColorTex color;
        class_2960 depthId;
        DepthTex depth;
        Broken broken;

        Slot(QuickDay.Frame frame) { this.frame = frame; }
    }

    private final Map<String, Slot> full = new HashMap<>();
    private final LinkedHashMap<String, class_2960> thumbs =
            new LinkedHashMap<>(16, 0.75f, true);
    private final Set<String> thumbsBroken = new HashSet<>();
    private final Set<String> wanted = ConcurrentHashMap.newKeySet();
    private final Set<String> loading = ConcurrentHashMap.newKeySet();
    private final Set<String> thumbLoading = ConcurrentHashMap.newKeySet();
    /** Декодированные данные, переданные главному потоку, но ещё не загруженные. */
    private final Set<Decoded> inFlight = ConcurrentHashMap.newKeySet();
    private volatile boolean closed;

    public QuickTexture(Listener listener) { this.listener = listener; }

    /* ===================== отрисовщики дорожек ===================== */

    /** Полный кадр активного поставщика, или {@code null} вне режима быстрой проверки. */
    public static Full activeFull(String base, int n) {
        QuickTexture t = active;
        return t == null ? null : t.full(base, n);
    }

    /* ===================== ленивая загрузка ===================== */

    public Full full(String base, int n) {
        Slot s = full.get(base + "/" + n);
        // A slot that holds only a failure reason has no colour and gives null here.
        if (s == null || s.color == null) { return null; }
        return new Full(s.colorId, s.color.method_4624(), s.color.w, s.color.h,
                s.depth == null ? null : s.depthId,
                s.depth == null ? 0 : s.depth.method_4624());
    }

    /** Полный кадр уже в видеопамяти. */
    public boolean hasFull(QuickDay.Frame f) {
        Slot s = full.get(f.key());
        return s != null && s.color != null;
    }

    /** Полный кадр не пойдёт. Нехватка видеопамяти сюда не входит. */
    public boolean broken(QuickDay.Frame f) {
        Broken b = brokenKind(f);
        return b != null && b != Broken.NO_VRAM;
    }

    /** Почему полный кадр не пошёл, или {@code null}. */
    public Broken brokenKind(QuickDay.Frame f) {
        Slot s = full.get(f.key());
        return s == null ? null : s.broken;
    }

    /** Полный кадр не пошёл из-за места в видеопамяти. */
    public boolean lowVram(QuickDay.Frame f) {
        return brokenKind(f) == Broken.NO_VRAM;
    }

    /** Повторно пустить кадр на чтение. Битый слот выбрасывается; миниатюра остаётся. */
    public void retry(QuickDay.Frame f) {
        if (closed) { return; }
        // The old slot is destroyed first so its textures are released before a new read can fill
        // the key again.
        Slot s = full.remove(f.key());
        if (s != null) { destroy(s); }
        loading.remove(f.key());
        wanted.add(f.key());
        request(f);
    }

    /** Чем рисовать кадр: полным, когда он есть, иначе миниатюрой. */
    public View view(QuickDay.Frame f) {
        Full fl = full(f.base(), f.n());
        if (fl != null) {
            return new View(fl.id(), fl.w(), fl.h(), true);
        }
        class_2960 t = thumb(f);
        // 320×180 is the size reported for any thumbnail view, whatever its source dimensions.
        return t == null ? null
                : new View(t, 320, 180, false);
    }

    public class_2960 thumb(QuickDay.Frame f) {
        class_2960 id = thumbs.get(f.key());
        if (id != null) { return id; }
        // A pending frame has no file of its own yet, so only the session thumbnail is offered and
        // no read is queued.
        if (f.pending()) {
            return f.sid() == null ? null : QuickThumbs.texture(f.sid(), f.n());
        }
        if (thumbsBroken.contains(f.key())) { return null; }
        // чтение миниатюры уходит в фон
        requestThumb(f);
        return f.sid() == null ? null : QuickThumbs.texture(f.sid(), f.n());
    }

    /* ===================== планирование ===================== */

    /**
     * Окно изменилось: сбросить дальние кадры, набрать ближние и миниатюры вокруг.
     * Не блокирует — только ставит фоновые задания.
     */
    public void focus(QuickDay day, int index) {
        if (closed || index < 0 || index >= day.size()) { return; }

        QuickDay.Frame cur = day.get(index);

        // полные — текущий и его соседи; на кадре крупнее BIG_CAPTURE_PIXELS только текущий
        List<QuickDay.Frame> window = new ArrayList<>(3);
        window.add(cur);
        // The product is taken in long so large dimensions do not overflow int; for example
        // 2560×1440 is 3,686,400 pixels, exactly the limit, so that frame still loads its
        // neighbours.
        if ((long) cur.w() * cur.h() <= BIG_CAPTURE_PIXELS) {
            if (index + 1 < day.size()) { window.add(day.get(index + 1)); }
            if (index > 0) { window.add(day.get(index - 1)); }
        }

        Set<String> keys = new HashSet<>();
        for (QuickDay.Frame f : window) { keys.add(f.key()); }
        // retainAll then addAll leaves wanted equal to the new window: frames that left it stop
        // their queued decodes, and new ones are let through.
        wanted.retainAll(keys);
        wanted.addAll(keys);

        // полные кадры вне окна выгружаются
        var it = full.entrySet().iterator();
        while (it.hasNext()) {
            var e = it.next();
            if (keys.contains(e.getKey())) { continue; }
            destroy(e.getValue());
            it.remove();
        }

        requestThumb(cur);
        for (QuickDay.Frame f : window) { request(f); }
        for (int d = 1; d <= THUMBS_AROUND; d++) {
            if (index + d < day.size()) { requestThumb(day.get(index + d)); }
            if (index - d >= 0) { requestThumb(day.get(index - d)); }
        }
    }

    /**
     * Прогреть миниатюры вокруг кадра, расходясь в обе стороны. Не больше {@link #THUMBS_MAX},
     * чтобы не вытеснять только что загруженные.
     */
    public void preloadThumbs(QuickDay day, int index) {
        int count = 0;
        // d starts at 0 so the current frame counts once; each later step adds up to two frames
        // until the cap, for example index 10 yields 10, 11, 9, 12, 8 and so on.
        for (int d = 0; d < day.size() && count < THUMBS_MAX; d++) {
            if (index + d < day.size()) { requestThumb(day.get(index + d)); count++; }
            // The count is checked again here because the forward request may have just reached
            // the cap.
            if (d > 0 && index - d >= 0 && count < THUMBS_MAX) {
                requestThumb(day.get(index - d)); count++;
            }
        }
    }

    /* ===================== полный кадр ===================== */

    /** Файл кадра поменялся — выкинуть полный слот и перечитать, если кадр нужен. */
    public void invalidate(QuickDay.Frame f) {
        Slot s = full.remove(f.key());
        if (s != null) { destroy(s); }
        // A changed file may now hold a valid thumbnail, so its broken mark is cleared.
        thumbsBroken.remove(f.key());
        if (wanted.contains(f.key())) { request(f); }
    }

    /** Прогреть и удержать конкретный кадр. */
    public void prefetch(QuickDay.Frame f) {
        wanted.add(f.key());
        request(f);
    }

    private void request(QuickDay.Frame f) {
        if (closed || f.state() != QuickFrameStore.State.SAVED) { return; }
        // The add doubles as the in-progress flag; every exit path below and in decode and upload
        // must remove the key again, or the frame would never be requested a second time.
        if (!loading.add(f.key())) { return; }   // уже в работе

        // The slot map is only read when this call is on the thread that owns it; elsewhere the
        // check is skipped and decode runs, with the upload repeating the wanted check.
        if (class_310.method_1551().method_18854()) {
            // кадр уже загружен или помечен битым — читать не нужно
            Slot s = full.get(f.key());
            // A broken slot also stops the read, so a bad file is not re-read on every focus;
            // retry() and invalidate() drop the slot to allow another attempt.
            if (s != null && (s.color != null || s.broken != null)) {
                loading.remove(f.key());
                return;
            }
        }

        // от этой точки меряется ожидание в очереди
        long queued = System.nanoTime();
        SsThreads.run(SsThreads.quick(), "быстрый кадр: чтение " + f.key(),
                () -> decode(f, queued));
    }

    /** Декодированные данные, ждущие загрузки на главном потоке. */
    private static final class Decoded {
        final QuickDay.Frame frame;
        final boolean depth;
        /** Когда {@link #request} решил читать. */
        final long queued;
        /** Ожидание в очереди до начала чтения. */
        final double queueMs;
        final double readMs;
        final double decodeMs;
        final long bytes;
        class_1011 image;
        ShortBuffer depthPx;
        int w, h;
        final AtomicBoolean freed = new AtomicBoolean();

        Decoded(QuickDay.Frame frame, boolean depth, long queued,
                double queueMs, double readMs, double decodeMs, long bytes) {
            this.frame = frame; this.depth = depth;
            this.queued = queued;
            this.queueMs = queueMs; this.readMs = readMs;
            this.decodeMs = decodeMs; this.bytes = bytes;
        }

        /** Освободить CPU-память. Идемпотентно. */
        void free() {
            if (!freed.compareAndSet(false, true)) { return; }
            if (image != null) { image.close(); }
            if (depthPx != null) { STBImage.stbi_image_free(depthPx); }
            image = null;
            depthPx = null;
        }
    }

    private void decode(QuickDay.Frame f, long queued) {
        String key = f.key();
        if (closed || !wanted.contains(key)) {
            // кадр ушёл из окна, пока стоял в очереди — декодировать зря
            loading.remove(key);
            return;
        }

        long t0 = System.nanoTime();
        Path dir = SsPaths.quickDir(f.base());

        ByteBuffer file = null;
        class_1011 image = null;
        try {
            file = readFile(dir.resolve(QuickDay.nn(f.n()) + ".png"));
            long t1 = System.nanoTime();
            image = class_1011.method_4303(class_1011.class_1012.field_4997, file);
            long t2 = System.nanoTime();

            Decoded d = new Decoded(f, false, queued,
                    ms(queued, t0), ms(t0, t1), ms(t1, t2), file.capacity());
            d.image = image;
            // Clearing the local hands ownership to d, so the catch below cannot close an image
            // that d will free.
            image = null;                    // теперь владеет d.image
            d.w = d.image.method_4307();
            d.h = d.image.method_4323();
            handOver(d, () -> uploadColor(d));
        } catch (Throwable e) {
            // image не обрёл владельца, file освобождается в finally
            if (image != null) { image.close(); }
            Broken kind = kindOf(e);
            String why = e.toString();
            DaldelinSS.LOG.warn("DaldelinSS quick: кадр {} не прочитан ({}): {}",
                    key, kind, why);
            // The slot map is touched only on the main thread, so the failure is posted there
            // rather than recorded here.
            class_310.method_1551().method_18858(() -> colorBroken(f, kind, why));
            return;
        } finally {
            if (file != null) { MemoryUtil.memFree(file); }
        }

        // Depth is read only after colour was handed over; a colour failure returns above and
        // skips depth.
        if (f.depth()) { decodeDepth(f, dir); }
    }

    private static Broken kindOf(Throwable e) {
        if (e instanceof OutOfMemoryError) { return Broken.NO_MEMORY; }
        if (e instanceof NoSuchFileException || e instanceof EmptyFile) {
            return Broken.MISSING;
        }
        return Broken.UNREADABLE;
    }

    /** Пустой файл — считается отсутствующим, а не нечитаемым. */
    private static final class EmptyFile extends IOException {
        EmptyFile(String msg) { super(msg); }
    }

    private void decodeDepth(QuickDay.Frame f, Path dir) {
        if (closed || !wanted.contains(f.key())) { return; }
        long t0 = System.nanoTime();
        ByteBuffer file = null;
        try {
            file = readFile(dir.resolve(QuickDay.nn(f.n()) + ".depth.png"));
            long t1 = System.nanoTime();
            ShortBuffer px;
            int w, h;
            try (MemoryStack st = MemoryStack.stackPush()) {
                IntBuffer pw = st.mallocInt(1), ph = st.mallocInt(1), pc = st.mallocInt(1);
                px = STBImage.stbi_load_16_from_memory(file, pw, ph, pc, 1);
                // A null result carries no image to free, so throwing here only needs the file
                // buffer released in finally.
                if (px == null) { throw new IOException("STB: " + STBImage.stbi_failure_reason()); }
                w = pw.get(0); h = ph.get(0);
            }
            // Depth has no queue wait of its own; its clock starts at t0 and queueMs is zero.
            Decoded d = new Decoded(f, true, t0, 0.0, ms(t0, t1), ms(t1, System.nanoTime()),
                    file.capacity());
            d.depthPx = px;
            d.w = w; d.h = h;
            handOver(d, () -> uploadDepth(d));
        } catch (Throwable e) {
            DaldelinSS.LOG.warn("DaldelinSS quick: глубина {} не прочитана — кадр без глубины: {}",
                    f.key(), e.toString());
        } finally {
            if (file != null) { MemoryUtil.memFree(file); }
        }
    }

    /**
     * Передать декодированные данные на главный поток для загрузки. Если поставщик уже
     * закрыт — освободить их сразу.
     */
    private void handOver(Decoded d, Runnable upload) {
        // Adding to inFlight before reading closed closes the race with close(): either close()
        // sees the entry and frees it, or this thread sees closed and frees it itself.
        inFlight.add(d);
        // If closed is set after this check, the upload task still runs, finds closed and frees
        // the data, so nothing leaks either way.
        if (closed) {
            // close() мог уже пройти по inFlight — освобождаем сами
            inFlight.remove(d);
            d.free();
            return;
        }
        class_310.method_1551().method_18858(upload);
    }

    /** Читает файл целиком в нативную память, которой владеет вызывающий. */
    private static ByteBuffer readFile(Path p) throws IOException {
        try (FileChannel ch = FileChannel.open(p, StandardOpenOption.READ)) {
            long size = ch.size();
            // An empty file becomes EmptyFile, which kindOf maps to MISSING rather than
            // UNREADABLE.
            if (size <= 0) { throw new EmptyFile("размер " + size); }
            // MemoryUtil/STB принимают int-размер
            if (size > Integer.MAX_VALUE - 16) {
                throw new IOException("размер " + size);
            }
            ByteBuffer buf = MemoryUtil.memAlloc((int) size);
            try {
                // read() may return fewer bytes than asked, so it loops until the buffer is full
                // or the channel reports end of file; a file that shrinks yields a short buffer
                // after flip.
                while (buf.hasRemaining() && ch.read(buf) >= 0) { /* drain */ }
                buf.flip();
                return buf;
            } catch (IOException | RuntimeException e) {
                // The buffer is freed here because the caller never receives it on failure.
                MemoryUtil.memFree(buf);
                throw e;
            }
        }
    }

    private void uploadColor(Decoded d) {
        QuickDay.Frame f = d.frame;
        // данные уже забрал close() — ничего не делать
        if (!inFlight.remove(d)) { return; }
        if (closed || !wanted.contains(f.key())) {
            d.free();
            loading.remove(f.key());
            return;
        }

        long t0 = System.nanoTime();
        Slot slot = full.computeIfAbsent(f.key(), k -> new Slot(f));
        try {
            // изображением теперь владеет ColorTex
            class_1011 image = d.image;
            d.image = null;
            // Marking freed before ColorTex runs means a later free() cannot close the image a
            // second time; from here on ColorTex closes it on failure and keeps it on success, so
            // this Decoded must never touch it again.
            d.freed.set(true);
            ColorTex tex = new ColorTex(image);
            class_2960 id = class_2960.method_60655("votivess",
                    "quick/" + tag + "/" + f.base() + "/" + f.n());
            class_310.method_1551().method_1531().method_4616(id, tex);
            // The old texture is released only after the new one is registered, so a frame already
            // shown stays drawable if the new upload throws.
            if (slot.color != null) {
                class_310.method_1551().method_1531().method_4615(slot.colorId);
            }
            slot.colorId = id;
            slot.color = tex;
            slot.broken = null;
        } catch (Throwable t) {
            d.free();
            loading.remove(f.key());
            // Only GL_OUT_OF_MEMORY counts as NO_VRAM; broken() ignores that kind, so the frame
            // falls back to its thumbnail instead of showing as corrupt.
            Broken kind = t instanceof NoVram ? Broken.NO_VRAM : Broken.UNREADABLE;
            if (kind == Broken.NO_VRAM) {
                DaldelinSS.LOG.warn("DaldelinSS quick: кадр {} {}×{} — видеокарта "
                        + "не приняла текстуру ({}), показываю миниатюру", f.key(), d.w, d.h,
                        t.getMessage());
            } else {
                DaldelinSS.LOG.error("DaldelinSS quick: кадр {} не стал текстурой", f.key(), t);
            }
            colorBroken(f, kind, t.toString());
            return;
        }
        loading.remove(f.key());
        Timing timing = new Timing(d.queueMs, d.readMs, d.decodeMs, ms(t0, System.nanoTime()),
                d.bytes);
        // исключение колбэка не должно сделать готовый кадр битым
        try {
            listener.colorReady(f, timing);
        } catch (Throwable t) {
            DaldelinSS.LOG.error("DaldelinSS quick: колбэк готового кадра", t);
        }
    }

    private void uploadDepth(Decoded d) {
        QuickDay.Frame f = d.frame;
        // Same ownership rule as colour: only the side that removes d from inFlight may free it.
        if (!inFlight.remove(d)) { return; }
        Slot slot = full.get(f.key());
        // без цвета или ненужному кадру глубина не нужна
        if (closed || slot == null || slot.color == null || !wanted.contains(f.key())) {
            d.free();
            return;
        }
        try {
            DepthTex tex = new DepthTex(d.depthPx, d.w, d.h);
            // DepthTex has already copied the pixels into the texture, so the STB buffer can be
            // freed at once.
            d.free();
            class_2960 id = class_2960.method_60655("votivess",
                    "quick/" + tag + "/" + f.base() + "/" + f.n() + "_depth");
            class_310.method_1551().method_1531().method_4616(id, tex);
            if (slot.depth != null) {
                class_310.method_1551().method_1531().method_4615(slot.depthId);
            }
            slot.depthId = id;
            slot.depth = tex;
        } catch (Throwable t) {
            d.free();
            // цвет уже на месте — кадр показывается без глубины
            DaldelinSS.LOG.error("DaldelinSS quick: глубина {} не стала текстурой"
                    + " — кадр без глубины", f.key(), t);
        }
    }

    private void colorBroken(QuickDay.Frame f, Broken kind, String why) {
        // wanted не снимаем
        loading.remove(f.key());
        // After close() no slot is created, so a late failure cannot leave an entry in a cleared
        // map.
        if (closed) { return; }
        Slot slot = full.computeIfAbsent(f.key(), k -> new Slot(f));
        slot.broken = kind;
        try {
            listener.colorFailed(f, why);
        } catch (Throwable t) {
            DaldelinSS.LOG.error("DaldelinSS quick: колбэк битого кадра", t);
        }
    }

    private void requestThumb(QuickDay.Frame f) {
        // A pending frame is drawn from the session thumbnail directly, and without a session id
        // or own file there is nothing to read.
        if (closed || f.pending() || (f.sid() == null && f.thumb() == null)) { return; }
        String key = f.key();
        if (thumbs.containsKey(key) || thumbsBroken.contains(key)
                || !thumbLoading.add(key)) { return; }
        // у кадра может быть свой файл миниатюры, иначе — общий по сессии
        Path file = f.thumb() != null
                ? SsPaths.gameDir().resolve(f.thumb())
                : SsPaths.thumb(f.sid(), f.n());
        SsThreads.run(SsThreads.quick(), "быстрый кадр: миниатюра " + key, () -> {
            if (closed) { thumbLoading.remove(key); return; }
            ByteBuffer buf = null;
            class_1011 image = null;
            try {
                buf = readFile(file);
                image = QuickThumbs.decode(buf);
            } catch (Throwable e) {
                DaldelinSS.LOG.debug("DaldelinSS quick: миниатюра {} не прочитана: {}",
                        key, e.toString());
            } finally {
                if (buf != null) { MemoryUtil.memFree(buf); }
            }
            class_1011 ready = image;
            Decoded d = new Decoded(f, false, 0L, 0.0, 0.0, 0.0, 0L);
            d.image = ready;
            // A failed read is marked broken on the main thread, because thumbsBroken is a plain
            // set read only there.
            if (ready == null) {
                // пометить битой на главном потоке
                class_310.method_1551().method_18858(() -> {
                    thumbLoading.remove(key);
                    // After close() the key is not recorded, since the set belongs to a provider
                    // that is gone.
                    if (!closed) { thumbsBroken.add(key); }
                });
                return;
            }
            handOver(d, () -> uploadThumb(d));
        });
    }

    private void uploadThumb(Decoded d) {
        String key = d.frame.key();
        thumbLoading.remove(key);
        // thumbLoading is cleared above before this check, so a thumbnail already taken by close()
        // can still be requested again.
        if (!inFlight.remove(d)) { return; }
        if (closed) { d.free(); return; }
        try {
            class_1011 image = d.image;
            d.image = null;
            d.freed.set(true);   // изображением теперь владеет ColorTex
            ColorTex tex = new ColorTex(image);
            class_2960 id = class_2960.method_60655("votivess",
                    "quick/" + tag + "/thumb/" + d.frame.base() + "/" + d.frame.n());
            class_310.method_1551().method_1531().method_4616(id, tex);
            thumbs.put(key, id);
            // выгрузить самые давние
            while (thumbs.size() > THUMBS_MAX) {
                var it = thumbs.entrySet().iterator();
                class_2960 old = it.next().getValue();
                it.remove();
                class_310.method_1551().method_1531().method_4615(old);
            }
        } catch (Throwable t) {
            d.free();
            DaldelinSS.LOG.warn("DaldelinSS quick: миниатюра {} не стала текстурой: {}",
                    key, t.toString());
        }
    }

    /** Объявить себя активным поставщиком — с этого момента {@link #activeFull} отдаёт его кадры. */
    void activate() { active = this; }

    /* ===================== инфраструктура ===================== */

    /** Закрыть: выгрузить все текстуры и освободить данные в полёте. */
    public void close() {
        if (closed) { return; }
        closed = true;
        // The provider stops being active only if it is still the registered one; a newer provider
        // stays in place.
        if (active == this) { active = null; }
        wanted.clear();
        for (Slot s : full.values()) { destroy(s); }
        full.clear();
        class_1060 tm = class_310.method_1551().method_1531();
        for (class_2960 id : thumbs.values()) { tm.method_4615(id); }
        thumbs.clear();
        // освобождает тот, кто первым убрал запись из inFlight
        for (Decoded d : inFlight) {
            if (inFlight.remove(d)) { d.free(); }
        }
    }

    /** Закрыт ли поставщик. */
    public boolean closed() { return closed; }

    /** Сводка для журнала. */
    public String describe() {
        int ready = 0;
        for (Slot s : full.values()) { if (s.color != null) { ready++; } }
        return "полных " + ready + ", миниатюр " + thumbs.size()
                + ", грузится " + loading.size();
    }

    private static void destroy(Slot s) {
        class_1060 tm = class_310.method_1551().method_1531();
        if (s.colorId != null) { tm.method_4615(s.colorId); }
        if (s.depthId != null) { tm.method_4615(s.depthId); }
        // The ids are kept as they are, so a later destroy of the same slot releases them again.
        s.color = null;
        s.depth = null;
    }

    /**
     * Nanoseconds to milliseconds; for example 2,500,000 ns gives 2.5 ms.
     */
    private static double ms(long from, long to) { return (to - from) / 1_000_000.0; }

    /** Текстура из готового изображения; при нехватке видеопамяти бросает {@link NoVram}. */
    private static final class ColorTex extends class_1044 {

        final int w;
        final int h;

        /** Забирает изображение во владение; при ошибке закрывает его. */
        ColorTex(class_1011 image) {
            w = image.method_4307();
            h = image.method_4323();
            // A bound unpack buffer would make the upload read from that buffer instead of client
            // memory, so it is unbound for the duration and restored in finally.
            int pbo = unbindUnpackBuffer();
            try {
                // Errors left by earlier GL calls are cleared first, so checkVram blames this
                // upload only for errors it raised itself.
                drainGlErrors();
                TextureUtil.prepareImage(this.method_4624(), w, h);
                image.method_22619(0, 0, 0, 0, 0, w, h, true, true, false, true);
                checkVram("кадр " + w + "×" + h);
                this.field_5205 = true;
            } catch (Throwable t) {
                image.close();
                // иначе неудачная заливка оставила бы GL-текстуру
                method_4528();
                throw t;
            } finally {
                restoreUnpackBuffer(pbo);
            }
        }

        @Override
        public void method_4625(class_3300 manager) {
            // Снимок, не ресурс: перезагружать нечего.
        }
    }

    /** 16-битная текстура глубины (GL_R16). */
    private static final class DepthTex extends class_1044 {

        DepthTex(ShortBuffer px, int w, int h) {
            int pbo = unbindUnpackBuffer();
            try {
                drainGlErrors();
                GlStateManager._bindTexture(this.method_4624());
                GlStateManager._texParameter(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER, GL11.GL_LINEAR);
                GlStateManager._texParameter(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER, GL11.GL_LINEAR);
                GlStateManager._texParameter(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_S, GL12.GL_CLAMP_TO_EDGE);
                GlStateManager._texParameter(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_T, GL12.GL_CLAMP_TO_EDGE);
                GlStateManager._texParameter(GL11.GL_TEXTURE_2D, GL12.GL_TEXTURE_MAX_LEVEL, 0);
                GlStateManager._pixelStore(GL11.GL_UNPACK_ROW_LENGTH, 0);
                GlStateManager._pixelStore(GL11.GL_UNPACK_SKIP_ROWS, 0);
                GlStateManager._pixelStore(GL11.GL_UNPACK_SKIP_PIXELS, 0);
                // Rows of 16-bit pixels are aligned to 2 bytes; the default of 4 would misread
                // widths that are odd.
                GlStateManager._pixelStore(GL11.GL_UNPACK_ALIGNMENT, 2);   // строки из 16-битных пикселей
                GL11.glTexImage2D(GL11.GL_TEXTURE_2D, 0, GL30.GL_R16,
                        w, h, 0, GL11.GL_RED, GL11.GL_UNSIGNED_SHORT, px);
                checkVram("глубина " + w + "×" + h);
            } catch (Throwable t) {
                method_4528();
                throw t;
            } finally {
                // Alignment is put back to 4 in every case, since later uploads expect that value.
                GlStateManager._pixelStore(GL11.GL_UNPACK_ALIGNMENT, 4);
                restoreUnpackBuffer(pbo);
            }
        }

        @Override
        public void method_4625(class_3300 manager) { /* снимок */ }
    }

    /** Видеокарта не приняла текстуру (GL_OUT_OF_MEMORY). */
    private static final class NoVram extends IllegalStateException {
        NoVram(String what) { super(what + ": GL_OUT_OF_MEMORY"); }
    }

    private static final int GL_ERRORS_MAX = 16;

    /** Осушить очередь ошибок GL, чтобы прежние ошибки не приписались этой заливке. */
    private static void drainGlErrors() {
        // The loop is capped at GL_ERRORS_MAX, because a context in a bad state can keep reporting
        // errors indefinitely.
        for (int i = 0; i < GL_ERRORS_MAX; i++) {
            if (GL11.glGetError() == GL11.GL_NO_ERROR) { break; }
        }
    }

    /** Проверить ошибки GL после заливки; при GL_OUT_OF_MEMORY бросить {@link NoVram}. */
    private static void checkVram(String what) {
        boolean oom = false;
        for (int i = 0; i < GL_ERRORS_MAX; i++) {
            int err = GL11.glGetError();
            if (err == GL11.GL_NO_ERROR) { break; }
            // Other errors are only logged; the upload still counts as done unless memory ran out.
            if (err == GL11.GL_OUT_OF_MEMORY) { oom = true; }
            else { DaldelinSS.LOG.debug("DaldelinSS quick: {} — ошибка GL 0x{} после заливки",
                    what, Integer.toHexString(err)); }
        }
        if (oom) { throw new NoVram(what); }
    }

    /** Отвязать буфер распаковки на время заливки; возвращает прежнюю привязку. */
    private static int unbindUnpackBuffer() {
        int pbo = GL11.glGetInteger(GL21.GL_PIXEL_UNPACK_BUFFER_BINDING);
        if (pbo != 0) { GlStateManager._glBindBuffer(GL21.GL_PIXEL_UNPACK_BUFFER, 0); }
        return pbo;
    }

    private static void restoreUnpackBuffer(int pbo) {
        if (pbo != 0) { GlStateManager._glBindBuffer(GL21.GL_PIXEL_UNPACK_BUFFER, pbo); }
    }
}
