/*
 * Writes a finished quick shot to disk on one daemon worker thread with minimum priority. submit
 * queues the work, and write then produces an optional JPEG thumbnail, an optional 16-bit depth
 * PNG, an RGB color PNG and a json sidecar. Each file is written under a .tmp name first and then
 * renamed, in the order depth, color, json. The outcome goes to SpikeMetrics and QuickStats, and
 * the shot's native buffers are freed in every case. shutdown stops the worker, and any shot
 * submitted after it is dropped rather than written.
 */
package daldelin.ss.spike.quick;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_2561;
import net.minecraft.class_310;

import org.lwjgl.stb.STBIWriteCallback;
import org.lwjgl.stb.STBImageWrite;
import org.lwjgl.system.MemoryUtil;

import daldelin.ss.spike.SpikeMetrics;

/**
 * Writes a read-back quick shot to disk: color and depth PNGs, a JPEG thumbnail and a json
 * sidecar. Runs on a single low-priority worker thread.
 */
final class QuickWriter {

    /** zlib level of the PNGs. */
    static final int PNG_LEVEL = 3;

    /** Thumbnail JPEG quality. */
    static final int JPEG_QUALITY = 85;

    /** log2(zMax + 1) of the log2 depth encoding, zMax = 4096 blocks. */
    static final double LOG2_ZMAX1 = Math.log(4097.0) / Math.log(2.0);

    /**
     * serializeNulls is needed so the explicit JsonNull values from addNum and the missing-depth
     * case appear as null keys instead of vanishing from the sidecar.
     */
    private static final Gson GSON = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();

    /**
     * The executor sits in a nested holder, so its thread is created only when Holder is first
     * touched, by submit or shutdown.
     */
    private static final class Holder {
        static final ExecutorService EXEC = Executors.newSingleThreadExecutor(r -> {
            Thread t = new Thread(r, "votivess-quick");
            t.setDaemon(true);
            t.setPriority(Thread.MIN_PRIORITY);
            return t;
        });
    }

    private QuickWriter() {
    }

    static Path quickRoot() {
        return FabricLoader.getInstance().getGameDir().resolve("votivess").resolve("quick");
    }

    static Path thumbsRoot() {
        return FabricLoader.getInstance().getGameDir().resolve("votivess").resolve("thumbs");
    }

    /** Hand off a finished readback. On any failure the capture is gone — quick shots aren't resumable. */
    static void submit(QuickShot shot) {
        try {
            // The lambda captures the shot, so its buffers are owned by the worker from here and
            // freed in write's finally block.
            Holder.EXEC.execute(() -> write(shot));
        } catch (RejectedExecutionException e) {
            // The executor is shut down: free the buffers and count the shot as not written.
            QuickReadback.freeMem(shot);
            QuickStats.onWritten(shot, false, 0, 0, 0, Double.NaN);
        }
    }

    /**
     * Only stops new submissions and waits up to ms for queued writes. On timeout it returns
     * without cancelling them, and since the thread is a daemon, unfinished writes can be cut off
     * at JVM exit.
     */
    static void shutdown(long ms) {
        Holder.EXEC.shutdown();
        try {
            Holder.EXEC.awaitTermination(ms, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private static void write(QuickShot s) {
        long t0 = System.nanoTime();
        Path dir = quickRoot().resolve(s.base);
        String nn = s.nn();
        // Temporary names keep a half-written file from ever carrying a final name that readers
        // look for.
        Path depthTmp = dir.resolve(nn + ".depth.png.tmp");
        Path colorTmp = dir.resolve(nn + ".png.tmp");
        Path jsonTmp = dir.resolve(nn + ".json.tmp");

        long thumbBytes = 0;
        long depthBytes = 0;
        long colorBytes = 0;
        long jsonBytes = 0;
        double depthErr = Double.NaN;
        double centerZ = Double.NaN;
        try {
            Files.createDirectories(dir);

            // ---- the optional thumbnail first; its failure does not stop the shot.
            if (s.thumbMem != null) {
                try {
                    // Has its own catch, so a failed thumbnail leaves thumbBytes at 0 and the PNGs
                    // are still written.
                    thumbBytes = writeThumb(s);
                } catch (IOException | RuntimeException e) {
                    QuickSpike.LOG.warn("DaldelinSS quick: миниатюра {} не записана: {}", nn, e.toString());
                    actionBar("\u00A7cМиниатюра не сохранилась: нет места на диске");
                }
            }

            if (s.depthMem != null) {
                depthBytes = QuickPng.writeGray16(depthTmp, s.depthMem, s.w, s.h, PNG_LEVEL);
                // Reads the 16-bit depth value at the centre sample (w/2, h/2) of the depth
                // buffer.
                int v = QuickPng.r16At(s.depthMem, s.w, s.w / 2, s.h / 2);
                // Inverts the log2 encoding: z = 2^(v/65535·log2 4097) − 1. For example, v=0 gives
                // 0 blocks and v=32768 gives about 2^6.0 − 1 ≈ 63 blocks, while the saturated
                // 65535 is taken as infinitely far.
                centerZ = v >= 65535 ? Double.POSITIVE_INFINITY : Math.pow(2.0, v / 65535.0 * LOG2_ZMAX1) - 1.0;
            }
            colorBytes = QuickPng.writeRgb8(colorTmp, s.colorMem, s.w, s.h, PNG_LEVEL);

            // ---- depth is moved into place before color, so a color png means its depth is there too.
            if (s.depthMem != null) {
                move(depthTmp, dir.resolve(nn + ".depth.png"));
            }
            move(colorTmp, dir.resolve(nn + ".png"));

            // Measured before the json step, so it covers the thumbnail, PNG encoding and renames
            // but not the sidecar itself, which stores this value.
            double encodeMs = (System.nanoTime() - t0) / 1e6;
            byte[] json = GSON.toJson(json(s, encodeMs)).getBytes(StandardCharsets.UTF_8);
            Files.write(jsonTmp, json);
            move(jsonTmp, dir.resolve(nn + ".json"));
            jsonBytes = json.length;

            // Unlike encodeMs, this includes writing and renaming the json.
            double totalMs = (System.nanoTime() - t0) / 1e6;
            SpikeMetrics.recordSilent("quick.write", totalMs, String.format(Locale.ROOT,
                    "%s цвет %.2f МБ, глубина %.2f МБ, json %d Б, миниатюра %d КБ → %s",
                    s.label(), colorBytes / (1024.0 * 1024.0), depthBytes / (1024.0 * 1024.0),
                    jsonBytes, thumbBytes / 1024, dir.resolve(nn + ".png")));
            // Compare the decoded center depth with the aim ray distance from the snapshot.
            if (!Double.isNaN(s.rayZ) && !Double.isNaN(centerZ)) {
                // A positive difference means the decoded depth lies beyond the aim ray's hit
                // distance: centerZ 10.2 against rayZ 10.0 gives +0.2.
                depthErr = centerZ - s.rayZ;
                SpikeMetrics.recordSilent("quick.depth.center", depthErr, String.format(Locale.ROOT,
                        "%s R16 %.3f бл, луч прицела %.3f бл, Δ %+.3f",
                        nn, centerZ, s.rayZ, depthErr));
            } else if (!Double.isNaN(centerZ)) {
                SpikeMetrics.recordSilent("quick.depth.center", Double.NaN, String.format(Locale.ROOT,
                        "%s R16 %.3f бл, луча нет", nn, centerZ));
            }
            // Reached only after all three final renames, so a success count means color and json
            // exist (and depth, when captured).
            QuickStats.onWritten(s, true, colorBytes, depthBytes, encodeMs, depthErr);
        } catch (IOException | RuntimeException e) {
            // Only the .tmp files are removed. A depth PNG that was already renamed before a later
            // failure stays on disk without its color file.
            deleteQuietly(depthTmp);
            deleteQuietly(colorTmp);
            deleteQuietly(jsonTmp);
            QuickSpike.LOG.warn("DaldelinSS quick: быстрый кадр {} не записан", nn, e);
            SpikeMetrics.note("quick.write.fail", s.label() + " — " + e);
            QuickStats.onWritten(s, false, 0, 0, 0, Double.NaN);
            actionBar("\u00A7cБыстрый кадр не сохранился: нет места на диске");
        } finally {
            // The shot's buffers are freed whatever happened above.
            QuickReadback.freeMem(s);
        }
    }

    // ===================================================================== //
    // thumbnail — 320x180 JPEG from the shot's thumbnail buffer. Optional.
    // ===================================================================== //

    private static long writeThumb(QuickShot s) throws IOException {
        // Fixed size: thumbMem must hold at least 320·180·4 bytes, which the absolute reads below
        // assume.
        final int w = 320;
        final int h = 180;
        Path dir = thumbsRoot();
        Files.createDirectories(dir);
        // Named by sid and shot number, so a repeat of the same pair replaces the older thumbnail
        // through move.
        Path file = dir.resolve(s.sid + "-" + s.n + ".jpg");
        Path tmp = dir.resolve(s.sid + "-" + s.n + ".jpg.tmp");

        // The buffer is GL order (row 0 at the bottom); stb wants rows top-down and no alpha.
        ByteBuffer rgb = MemoryUtil.memAlloc(w * h * 3);
        // Kept null until create succeeds, so the finally block frees only a callback that exists.
        STBIWriteCallback cb = null;
        // try-with-resources closes the channel before the finally block runs, so the rename below
        // acts on a closed file.
        try (FileChannel ch = FileChannel.open(tmp, StandardOpenOption.CREATE,
                StandardOpenOption.TRUNCATE_EXISTING, StandardOpenOption.WRITE)) {
            for (int y = 0; y < h; y++) {
                // Flips vertically: output row y=0 reads source row 179, at byte offset 179·320·4
                // = 229120, and output row 179 reads source row 0.
                int srcRow = ((h - 1 - y) * w) * 4;
                int dstRow = (y * w) * 3;
                for (int x = 0; x < w; x++) {
                    // Absolute gets and puts leave both buffers' positions untouched, and the
                    // fourth byte of each source pixel is skipped.
                    rgb.put(dstRow + x * 3, s.thumbMem.get(srcRow + x * 4));
                    rgb.put(dstRow + x * 3 + 1, s.thumbMem.get(srcRow + x * 4 + 1));
                    rgb.put(dstRow + x * 3 + 2, s.thumbMem.get(srcRow + x * 4 + 2));
                }
            }
            // stb hands the encoded bytes to the callback in chunks; they go to the channel
            // in order. The first write error is kept and rethrown afterwards.
            IOException[] error = new IOException[1];
            // stb calls this synchronously inside stbi_write_jpg_to_func on this thread. The
            // one-element array lets the lambda report an error, because a captured local cannot
            // be reassigned.
            cb = STBIWriteCallback.create((context, data, size) -> {
                if (error[0] != null) {
                    return; // the first error stands; the tail would only write to the void
                }
                try {
                    ByteBuffer chunk = STBIWriteCallback.getData(data, size);
                    // FileChannel.write may write only part of the chunk, so it loops until the
                    // chunk is drained.
                    while (chunk.hasRemaining()) {
                        ch.write(chunk);
                    }
                } catch (IOException e) {
                    error[0] = e;
                }
            });
            // A zero result means stb failed to encode. The 3 is the component count matching the
            // packed RGB buffer.
            if (STBImageWrite.stbi_write_jpg_to_func(cb, 0, w, h, 3, rgb, JPEG_QUALITY) == 0) {
                throw new IOException("stbi_write_jpg_to_func вернул 0");
            }
            // Checked after the encode call, because the callback cannot throw through the native
            // stb frame.
            if (error[0] != null) {
                throw error[0];
            }
        } finally {
            if (cb != null) {
                // The callback holds a native upcall stub that is not freed by garbage collection,
                // so it must be freed explicitly.
                cb.free();
            }
            MemoryUtil.memFree(rgb);
        }
        // Reached only when encoding succeeded. On any exception the .tmp file is left behind and
        // the exception propagates to write's thumbnail catch.
        move(tmp, file);
        return Files.size(file);
    }

    private static JsonObject json(QuickShot s, double encodeMs) {
        JsonObject o = new JsonObject();
        // Schema version of the sidecar, so readers can tell layouts apart.
        o.addProperty("v", 1);
        o.addProperty("base", s.base);
        o.addProperty("sid", s.sid);
        o.addProperty("n", s.n);
        o.addProperty("wall", s.wall);
        o.addProperty("w", s.w);
        o.addProperty("h", s.h);
        // File names are relative to the sidecar's own directory, quickRoot()/base.
        o.addProperty("color", s.nn() + ".png");
        if (s.depthMem != null) {
            JsonObject d = new JsonObject();
            d.addProperty("file", s.nn() + ".depth.png");
            d.addProperty("enc", "log2");
            // Must match the 4096 behind LOG2_ZMAX1, or readers decoding the depth PNG get wrong
            // distances.
            d.addProperty("zMax", 4096);
            o.add("depth", d);
        } else {
            // Written as an explicit null so that a shot without depth still has a depth key.
            o.add("depth", JsonNull.INSTANCE);
        }
        JsonObject cam = new JsonObject();
        cam.addProperty("x", s.camX);
        cam.addProperty("y", s.camY);
        cam.addProperty("z", s.camZ);
        cam.addProperty("yaw", s.yaw);
        cam.addProperty("pitch", s.pitch);
        // NaN is not valid JSON: an unreadable value is written out as null, so that
        // "no number in the file" always means "unknown".
        addNum(cam, "fovY", s.fovY);
        addNum(cam, "near", s.near);
        addNum(cam, "far", s.far);
        cam.addProperty("persp", s.persp);
        o.add("cam", cam);

        JsonObject sky = new JsonObject();
        sky.addProperty("dim", s.dim);
        sky.addProperty("dayTime", s.dayTime);
        // Each float becomes a JSON number, so a NaN here is not mapped to null the way addNum
        // does.
        sky.add("sunDir", floats(s.sunDir));
        sky.add("fog", floats(s.fog));
        sky.addProperty("rain", s.rain);
        o.add("sky", sky);

        JsonObject pack = new JsonObject();
        pack.addProperty("name", s.packName);
        pack.addProperty("iris", s.irisOn);
        o.add("pack", pack);

        JsonArray hidden = new JsonArray();
        for (String h : s.hidden) {
            hidden.add(h);
        }
        o.add("hidden", hidden);
        o.addProperty("hideFrames", s.hideFrames);

        JsonObject grab = new JsonObject();
        grab.addProperty("waitFrames", s.waitFrames);
        // Two decimals: 12.3456 ms becomes round(1234.56) = 1235, which is 12.35.
        grab.addProperty("copyMs", round2(s.copyMs));
        // Whole milliseconds, stored as a long.
        grab.addProperty("encodeMs", Math.round(encodeMs));
        o.add("grab", grab);
        return o;
    }

    private static JsonArray floats(float[] v) {
        JsonArray a = new JsonArray();
        for (float f : v) {
            a.add(f);
        }
        return a;
    }

    /** A number json can hold, or null: NaN and infinities are written out as null. */
    private static void addNum(JsonObject o, String key, double v) {
        if (Double.isNaN(v) || Double.isInfinite(v)) {
            o.add(key, JsonNull.INSTANCE);
        } else {
            o.addProperty(key, v);
        }
    }

    private static double round2(double v) {
        // Math.round rounds halves up, so 0.125 gives round(12.5) = 13, which is 0.13.
        return Math.round(v * 100) / 100.0;
    }

    private static void move(Path from, Path to) throws IOException {
        try {
            // Tries an atomic replace first and falls back to a plain replacing move when the
            // filesystem cannot rename atomically. REPLACE_EXISTING lets a rewrite overwrite an
            // earlier file with the same name.
            Files.move(from, to, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
        } catch (AtomicMoveNotSupportedException e) {
            Files.move(from, to, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    private static void deleteQuietly(Path p) {
        try {
            // Also used on paths that were already renamed away, where deleteIfExists simply
            // returns false.
            Files.deleteIfExists(p);
        } catch (IOException e) {
            // Nothing to do about a failed cleanup.
        }
    }

    private static void actionBar(String text) {
        class_310 mc = class_310.method_1551();
        // Unlike QuickTrigger's version, called from the worker thread: the update is wrapped in a
        // runnable passed to method_18858 instead of touching field_1705 inline.
        mc.method_18858(() -> {
            if (mc.field_1705 != null) {
                mc.field_1705.method_1758(class_2561.method_43470(text), false);
            }
        });
    }
}
