/*
 * Writes one captured quick frame to disk away from the client thread. submit hands the shot to
 * the quick executor, and write then produces, in order, the JPEG thumbnail, the optional 16-bit
 * depth PNG, the color PNG and a JSON sidecar. Each file is written to a .tmp path first and then
 * moved into place. On failure the temp files are deleted, the error is classified, and markFailed
 * updates the frame store and snapshot index and then tells the failure listener or shows an
 * action-bar message. The shot's native buffers are freed on each exit path.
 */
package ignis.votivess.quick;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;

import ignis.votivess.DaldelinSS;
import ignis.votivess.core.SafeFiles;
import ignis.votivess.core.SsPaths;
import ignis.votivess.core.SsThreads;
import ignis.votivess.store.SnapshotIndex;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.concurrent.RejectedExecutionException;

import net.minecraft.class_2561;
import net.minecraft.class_310;

import org.lwjgl.stb.STBIWriteCallback;
import org.lwjgl.stb.STBImageWrite;
import org.lwjgl.system.MemoryUtil;

/**
 * PNG и JSON кадра, цвет + log2-карта глубины, плюс JPEG-миниатюра.
 */

final class QuickWriter {

    private QuickWriter() {}

    static final int PNG_LEVEL = 3;
    static final int JPEG_QUALITY = 85;

    /**
     * serializeNulls keeps explicit null members such as depth, fovY or a null pack name in the
     * output instead of dropping them.
     */
    private static final Gson GSON = new GsonBuilder()
            .serializeNulls().disableHtmlEscaping().create();

    /* ------------------------ принимает ------------------------ */

    static void submit(QuickShot s) {
        var exec = SsThreads.quick();
        // With no executor there is nowhere to run the write, so the memory is released here and
        // the frame is marked "exit", which records the failure but notifies no one.
        if (exec == null) { // пул уже закрыт
            QuickReadback.freeMem(s);
            markFailed(s, "exit");
            return;
        }
        try {
            exec.execute(() -> {
                // write already handles IOException and RuntimeException itself, so this catch
                // only sees what escapes it, such as an Error.
                try {
                    write(s);
                } catch (Throwable t) {
                    DaldelinSS.LOG.error("DaldelinSS quick: запись {} упала", s.nn(), t);
                    QuickReadback.freeMem(s);
                    markFailed(s, "write", "§cКадр не сохранился: " + SafeFiles.Fault.WRITE.tail());
                }
            });
        } catch (RejectedExecutionException e) {
            // The executor refused the task, which is handled the same way as a closed pool.
            QuickReadback.freeMem(s);
            markFailed(s, "exit");
        }
    }

    /** Помечает кадр как FAILED без текста для пользователя.
     *  См. {@link #markFailed(QuickShot, String, String)}. */
    static void markFailed(QuickShot s, String why) {
        markFailed(s, why, null);
    }

    /** Помечает кадр как FAILED в хранилище и индексе. {@code detail} — текст пользователю
     *  (слушателю сбоя или в панель действий), {@code null} — без сообщения;
     *  при {@code why == "exit"} никого не оповещаем. */
    static void markFailed(QuickShot s, String why, String detail) {
        // A thumbnail-only shot has no entry in the frame store, so there is nothing to mark and
        // no one to notify.
        if (s.thumbOnly) return;
        QuickFrameStore.mark(s.base, s.n, QuickFrameStore.State.FAILED);
        // A failed frame is recorded with size 0 and no depth, and why is stored as the reason.
        SnapshotIndex.updateQuick(s.base, s.n, SnapshotIndex.QuickState.FAILED,
                s.w, s.h, 0, false, why);
        if ("exit".equals(why)) return;
        var l = QuickGrab.failListener();
        // With no listener, only a non-null detail reaches the action bar. With a listener, it
        // receives the failure even when detail is null.
        if (l == null) { if (detail != null) actionBar(detail); return; }
        try {
            l.accept(new QuickGrab.Failure(s.base, s.sid, s.n, s.wall, why, detail));
        } catch (Throwable t) {
            // A listener exception is logged and swallowed so it cannot break the writer thread.
            DaldelinSS.LOG.warn("DaldelinSS quick: слушатель сбоя кадра упал: {}", t.toString());
        }
    }

    /* ------------------------ пишет ------------------------ */

    private static void write(QuickShot s) {
        long t0 = System.nanoTime();
        Path dir = QuickFrameStore.dir(s.base);
        String nn = s.nn();
        // The temp paths are computed before the try so the catch block can delete them.
        Path dTmp = dir.resolve(nn + ".depth.png.tmp");
        Path cTmp = dir.resolve(nn + ".png.tmp");
        Path mTmp = dir.resolve(nn + ".json.tmp");
        long depthBytes = 0, colorBytes = 0, metaBytes = 0;
        try {
            // Миниатюра первой; её сбой не мешает записи самого кадра.
            if (s.thumbMem != null) {
                // The thumbnail error is classified against the thumbnail folder with a size of
                // 172800 bytes, which is 320 × 180 × 3, the RGB buffer size.
                try { writeThumb(s); }
                catch (IOException | RuntimeException e) {
                    // Классифицируем по папке миниатюры.
                    SafeFiles.Fault f = SafeFiles.classify(e,
                            ignis.votivess.core.SsPaths.thumb(s.sid, s.n).getParent(), 172800L);
                    DaldelinSS.LOG.warn("DaldelinSS quick: миниатюра {} не записана ({}): {}",
                            nn, f.tail(), e.toString());
                    actionBar("§cМиниатюра не сохранилась: " + f.tail());
                }
            }
            // This return still runs the finally block, so the buffers are freed and the frame
            // state is left unchanged.
            if (s.thumbOnly) return; // у такого кадра своей папки нет
            Files.createDirectories(dir);
            if (s.depthMem != null) {
                // Depth is optional, but colorMem is used without a null check, so a full frame
                // must carry color data.
                depthBytes = QuickPng.writeGray16(dTmp, s.depthMem, s.w, s.h, PNG_LEVEL);
            }
            colorBytes = QuickPng.writeRgb8(cTmp, s.colorMem, s.w, s.h, PNG_LEVEL);
            // PNG публикуются раньше JSON.
            if (s.depthMem != null) move(dTmp, QuickFrameStore.depth(s.base, s.n));
            move(cTmp, QuickFrameStore.color(s.base, s.n));
            // encodeMs counts from t0, so it includes the thumbnail, both PNG encodes and the
            // moves.
            double encodeMs = (System.nanoTime() - t0) / 1e6;
            byte[] meta = GSON.toJson(json(s, encodeMs)).getBytes(StandardCharsets.UTF_8);
            Files.write(mTmp, meta);
            move(mTmp, QuickFrameStore.meta(s.base, s.n));
            metaBytes = meta.length;
            // SAVED is set only after all three files are in place. The recorded size is the sum
            // of their byte counts.
            QuickFrameStore.mark(s.base, s.n, QuickFrameStore.State.SAVED);
            SnapshotIndex.updateQuick(s.base, s.n, SnapshotIndex.QuickState.SAVED,
                    s.w, s.h, colorBytes + depthBytes + metaBytes, s.depthMem != null);
        } catch (IOException | RuntimeException e) {
            // Only temp files are removed. A PNG that was already moved stays at its final path.
            deleteQuietly(dTmp); deleteQuietly(cTmp); deleteQuietly(mTmp);
            // The size estimate passed to classify is 6 bytes per pixel, for example 1920×1080
            // gives 12,441,600.
            SafeFiles.Fault f = SafeFiles.classify(e, dir, 6L * s.w * s.h);
            DaldelinSS.LOG.warn("DaldelinSS quick: быстрый кадр {} не записан ({})", nn, f.tail(), e);
            markFailed(s, f.why(), "§cКадр не сохранился: " + f.tail());
        } finally {
            // The buffers are released on success and on every caught failure.
            QuickReadback.freeMem(s);
        }
    }

    /** JPEG-миниатюра 320×180. */
    private static void writeThumb(QuickShot s) throws IOException {
        int tw = QuickReadback.THUMB_W, th = QuickReadback.THUMB_H;
        Path file = SsPaths.thumb(s.sid, s.n);
        Files.createDirectories(file.getParent());
        Path tmp = file.resolveSibling(file.getFileName() + ".tmp");

        // The thumbnail is encoded as packed RGB, for example 320×180×3 = 172800 bytes.
        ByteBuffer rgb = MemoryUtil.memAlloc(tw * th * 3);
        STBIWriteCallback cb = null;
        try (FileChannel ch = FileChannel.open(tmp,
                StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING,
                StandardOpenOption.WRITE)) {
            for (int y = 0; y < th; y++) {
                // Output row y is taken from source row th-1-y, which flips the image vertically.
                int sy = th - 1 - y; // флип по Y
                int srcRow = sy * tw * 4, dstRow = y * tw * 3;
                for (int x = 0; x < tw; x++) { // RGBA → RGB, альфа отбрасывается
                    rgb.put(dstRow + x * 3,     s.thumbMem.get(srcRow + x * 4));     // R
                    rgb.put(dstRow + x * 3 + 1, s.thumbMem.get(srcRow + x * 4 + 1)); // G
                    rgb.put(dstRow + x * 3 + 2, s.thumbMem.get(srcRow + x * 4 + 2)); // B
                }
            }
            // A one-element array lets the lambda hand an IOException back to this method.
            IOException[] ioErr = new IOException[1];
            // STB passes the encoded JPEG in chunks. Each chunk goes straight to the channel,
            // looping because a single write may be partial.
            cb = STBIWriteCallback.create((ctx, data, size) -> {
                if (ioErr[0] != null) return; // после сбоя дальше не пишем
                try {
                    var buf = STBIWriteCallback.getData(data, size);
                    while (buf.hasRemaining()) ch.write(buf);
                } catch (IOException e) { ioErr[0] = e; } // колбэк не может бросить checked
            });
            // A return value of 0 from STB means the encode failed. The context argument 0L is
            // unused because the callback captures the channel directly.
            if (STBImageWrite.stbi_write_jpg_to_func(cb, 0L, tw, th, 3, rgb, JPEG_QUALITY) == 0) {
                throw new IOException("stbi_write_jpg_to_func вернул 0");
            }
            // A write error inside the callback is rethrown here, so a partial temp file is never
            // moved into place.
            if (ioErr[0] != null) throw ioErr[0];
        } finally {
            // The callback is a native allocation and must be freed explicitly, just like rgb.
            if (cb != null) cb.free();
            MemoryUtil.memFree(rgb);
        }
        // The move happens after try-with-resources has closed the channel, so the JPEG is fully
        // flushed.
        move(tmp, file);
    }

    /* ------------------------ JSON ------------------------ */

    private static JsonObject json(QuickShot s, double encodeMs) {
        JsonObject o = new JsonObject();
        o.addProperty("v", 1);
        o.addProperty("base", s.base);
        o.addProperty("sid", s.sid);
        o.addProperty("n", s.n);
        o.addProperty("wall", s.wall);
        o.addProperty("w", s.w);
        o.addProperty("h", s.h);
        o.addProperty("color", s.nn() + ".png");
        if (s.depthMem != null) { // карта глубины или null
            JsonObject d = new JsonObject();
            d.addProperty("file", s.nn() + ".depth.png");
            d.addProperty("enc", "log2");
            // These values are constants that describe the depth encoding to readers; they are not
            // taken from the shot.
            d.addProperty("zMax", 4096);
            o.add("depth", d);
        } else {
            o.add("depth", JsonNull.INSTANCE);
        }

        JsonObject cam = new JsonObject();
        cam.addProperty("x", s.camX);
        cam.addProperty("y", s.camY);
        cam.addProperty("z", s.camZ);
        cam.addProperty("yaw", s.yaw);
        cam.addProperty("pitch", s.pitch);
        // fovY, near and far default to NaN, so values that were never captured come out as null.
        addNum(cam, "fovY", s.fovY);
        addNum(cam, "near", s.near);
        addNum(cam, "far", s.far);
        cam.addProperty("persp", s.persp);
        o.add("cam", cam);

        JsonObject sky = new JsonObject();
        sky.addProperty("dim", s.dim);
        sky.addProperty("dayTime", s.dayTime);
        sky.add("sunDir", floats(s.sunDir));
        sky.add("fog", floats(s.fog));
        sky.addProperty("rain", s.rain);
        o.add("sky", sky);

        JsonObject pack = new JsonObject();
        pack.addProperty("name", s.packName);
        pack.addProperty("iris", s.irisOn);
        o.add("pack", pack);

        JsonArray hidden = new JsonArray();
        for (String h : s.hidden) hidden.add(h);
        o.add("hidden", hidden);
        o.addProperty("hideFrames", s.hideFrames);

        JsonObject grab = new JsonObject();
        grab.addProperty("waitFrames", s.waitFrames);
        // For example, copyMs 3.14159 becomes 314.159, rounds to 314 and ends up as 3.14. encodeMs
        // is rounded to whole milliseconds.
        grab.addProperty("copyMs", round2(s.copyMs));
        grab.addProperty("encodeMs", Math.round(encodeMs));
        // The direct key is written only when it is true and is otherwise absent.
        if (s.direct) grab.addProperty("direct", true);
        o.add("grab", grab);
        return o;
    }

    private static JsonArray floats(float[] v) {
        JsonArray a = new JsonArray();
        for (float f : v) a.add(f);
        return a;
    }

    /** NaN и бесконечность пишутся как null. */
    private static void addNum(JsonObject o, String key, double v) {
        // JSON has no NaN or Infinity, and Gson rejects them by default, so they are written as
        // null.
        if (Double.isNaN(v) || Double.isInfinite(v)) o.add(key, JsonNull.INSTANCE);
        else o.addProperty(key, v);
    }

    private static double round2(double v) { return Math.round(v * 100) / 100.0; }

    /* ------------------------ файлы ------------------------ */

    /** Ставит временный файл на место через {@link SafeFiles#replace}. */
    private static void move(Path from, Path to) throws IOException {
        SafeFiles.replace(from, to);
    }

    private static void deleteQuietly(Path p) {
        // This is cleanup after a failure that is already being reported, so a delete error is
        // ignored.
        try { Files.deleteIfExists(p); } catch (IOException ignore) {}
    }

    /** Сообщение в панели действий, на потоке клиента. */
    private static void actionBar(String text) {
        class_310 mc = class_310.method_1551();
        // The message is posted to the client thread and is skipped while field_1705 is null.
        mc.method_18858(() -> {
            if (mc.field_1705 != null)
                mc.field_1705.method_1758(class_2561.method_43470(text), false);
        });
    }
}
