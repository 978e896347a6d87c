/*
 * Registers four autopilot commands that drive and check the camera rig. wcam applies one rig
 * operation per call and then reports where the camera ends up through target(). wcampose compares
 * the live client camera with the snapshot pose from the index. wcamfuzz runs seeded random rig
 * steps, checks solid, blocked-ray and tether limits after each step, and then restores the
 * starting pose. wcompare is polled: the first call starts a disk thumbnail read and a frame
 * probe, and later calls return null until both have arrived or an error appears, with the static
 * compare field holding that shared draft between calls.
 */
package ignis.votivess.workshop.camera;

import ignis.votivess.DaldelinSS;
import ignis.votivess.core.Consts;
import ignis.votivess.core.SsPaths;
import ignis.votivess.core.SsThreads;
import ignis.votivess.model.ProjectState;
import ignis.votivess.quick.QuickThumbs;
import ignis.votivess.render.FrameCopy;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Random;

import net.minecraft.class_1011;
import net.minecraft.class_310;

import daldelin.ss.spike.SpikeAutopilot;

/**
 * Стенд камеры: авто-прогоны `wcam`, `wcampose` (сверка камеры с позой
 * слепка), `wcamfuzz` (случайные шаги с проверкой инвариантов) и `wcompare`
 * (сверка миниатюры и живого кадра).
 */
final class CameraStand {

    private CameraStand() {
    }

    /**
     * wcompare returns null while its sources are pending, so it goes through registerWait with a
     * 10 000 ms value, unlike the three immediate commands.
     */
    static void register() {
        SpikeAutopilot.register("wcam", CameraStand::wcam);
        // wcampose takes no arguments, and whatever string is passed is ignored.
        SpikeAutopilot.register("wcampose", a -> wcampose());
        SpikeAutopilot.register("wcamfuzz", CameraStand::wcamfuzz);
        SpikeAutopilot.registerWait("wcompare", CameraStand::wcompare, 10_000L);
    }

    private static String wcam(String args) {
        // a[0] selects the operation, and missing operands throw ArrayIndexOutOfBoundsException.
        // An empty argument string splits to a single "", which falls to the default branch and
        // lists the valid verbs.
        var a = args.trim().split("\\s+");
        // This is checked before the switch, so even get and eye fail while the rig is inactive.
        if (!CameraRig.active()) throw new IllegalStateException("камера не активна");
        switch (a[0]) {
            case "preset" -> CameraRig.preset(a[1]);
            case "orbit" -> CameraRig.orbit(num(a[1]), num(a[2]));
            case "pan" -> CameraRig.pan(num(a[1]), num(a[2]));
            case "zoom" -> CameraRig.zoom(num(a[1]));
            case "tags" -> CameraRig.setNameTags("on".equals(a[1]));
            case "finish" -> CameraRig.finishTransition();
            case "fly" -> CameraRig.flyBy(new CameraMath.V3(num(a[1]), num(a[2]), num(a[3])));
            // eye changes nothing and only falls through to the target() report below.
            case "eye" -> {
            }
            case "get" -> {
                // get prints the fields in the same order that set reads them, so "wcam set "
                // followed by get's output restores that pose, with a 200 ms transition and
                // rounding to 6 decimals (3 for fov).
                return line(CameraRig.pose());
            }
            // This needs "set" plus ten values. The optional eleventh value a[11] is the
            // transition time in milliseconds, and the last Camera component is passed as null.
            case "set" ->
                    // argv: preset px py pz yaw pitch dist p1 p2 fov [ms]
                    CameraRig.set(new ProjectState.Camera(a[1], new ProjectState.Vec3(num(a[2]), num(a[3]),
                            num(a[4])), num(a[5]), num(a[6]), num(a[7]), new ProjectState.Vec2(num(a[8]),
                            num(a[9])), num(a[10]), null), a.length > 11 ? Long.parseLong(a[11]) : 200);
            default -> throw new IllegalArgumentException(
                    "wcam preset|orbit|pan|zoom|fly|tags|finish|eye|get|set");
        }
        // Every verb except get, including set, answers with the target() report.
        return target();
    }

    /** Куда реально смотрит камера относительно модели цели. */
    private static String target() {
        // With no rig or no target, only the rig description is returned.
        var rig = CameraRig.rig();
        if (rig == null || rig.target == null) return "позы нет · " + CameraRig.describe();
        var s = WorldSpace.INSTANCE;
        var shot = rig.shot(s);
        var aim = rig.aim(s);
        var sb = new StringBuilder();
        sb.append("preset=").append(rig.target.preset());
        sb.append(String.format(Locale.ROOT, " · eye %s yaw %.2f pitch %.2f fov %.1f",
                shot.eye(), shot.yaw(), shot.pitch(), shot.fov()));
        if (rig.own != null) {
            // This is the offset of the current shot eye from the eye of rig.own, the pose
            // labelled F7.
            var d = shot.eye().sub(rig.own.eye());
            sb.append(String.format(Locale.ROOT, " · ΔF7 (%.3f, %.3f, %.3f) |%.3f|",
                    d.x(), d.y(), d.z(), d.len()));
        }
        sb.append(String.format(Locale.ROOT, " · видимый dist %.3f (цель %.3f)",
                shot.eye().dist(aim), rig.target.dist()));
        // Both flags are 0/1. The ray counts as blocked when s.clear from aim to eye returns less
        // than 1.0, which is the same test that wcamfuzz counts.
        sb.append(" · eyeInSolid ").append(s.solid(shot.eye()) ? 1 : 0);
        sb.append(" · blockedRay ").append(s.clear(aim, shot.eye()) < 1.0 ? 1 : 0);
        // This is the eye's distance from rig.anchor, the value that wcamfuzz checks against
        // Consts.CAM_TETHER.
        sb.append(String.format(Locale.ROOT, " · привязь %.3f", shot.eye().dist(rig.anchor)));
        if (CameraRig.inTransition()) sb.append(" · переход");
        return sb.toString();
    }

    /**
     * The field order matches the arguments of wcam set, and a null pose prints "null".
     */
    private static String line(ProjectState.Camera c) {
        if (c == null) return "null";
        return String.format(Locale.ROOT, "%s %.6f %.6f %.6f %.6f %.6f %.6f %.6f %.6f %.3f",
                c.preset(), c.pivot().x(), c.pivot().y(), c.pivot().z(),
                c.yaw(), c.pitch(), c.dist(), c.pan().x(), c.pan().y(), c.fov());
    }

    /**
     * Сверка текущей камеры клиента с позой слепка из индекса и с кадром
     * контроллера.
     */
    private static String wcampose() {
        var entry = CameraRig.snap();
        var cam = entry == null ? null : entry.cam();
        // The pose is read from the client's rendered camera rather than from the rig, so the
        // check covers what is actually drawn.
        var ours = class_310.method_1551().field_1773.method_19418();
        var p = ours.method_19326();
        var sb = new StringBuilder();
        sb.append("preset=").append(CameraRig.activePreset());
        sb.append(String.format(Locale.ROOT,
                " · камера (%.3f, %.3f, %.3f) yaw %.2f pitch %.2f fov %.2f (V4 %.2f)",
                p.field_1352, p.field_1351, p.field_1350,
                ours.method_19330(), ours.method_19329(), CameraRig.fov(), CameraHooks.lastFovOut));
        if (cam == null) {
            return sb.append(" · в индексе позы нет · ").append(CameraRig.describe()).toString();
        }
        double dx = p.field_1352 - cam.x();
        double dy = p.field_1351 - cam.y();
        double dz = p.field_1350 - cam.z();
        // Only the yaw difference goes through CameraMath.wrap, while pitch and fov are plain
        // differences.
        double dyaw = CameraMath.wrap(ours.method_19330() - cam.yaw());
        double dpitch = ours.method_19329() - cam.pitch();
        double dfov = CameraRig.fov() - cam.fov();
        // The tolerances are 0.1 per axis, 0.5 for yaw and pitch, and fov strictly below 0.01. For
        // example, dx 0.05 with dyaw 0.6 gives МИМО.
        boolean ok = Math.abs(dx) <= 0.1 && Math.abs(dy) <= 0.1 && Math.abs(dz) <= 0.1
                && Math.abs(dyaw) <= 0.5 && Math.abs(dpitch) <= 0.5 && Math.abs(dfov) < 0.01;
        sb.append(String.format(Locale.ROOT, " · F7 (%.3f, %.3f, %.3f) yaw %.2f pitch %.2f fov %.1f %s",
                cam.x(), cam.y(), cam.z(), cam.yaw(), cam.pitch(), cam.fov(), cam.persp()));
        sb.append(String.format(Locale.ROOT, " · Δ (%.4f, %.4f, %.4f) yaw %.3f pitch %.3f fov %.3f · %s",
                dx, dy, dz, dyaw, dpitch, dfov, ok ? "годно" : "МИМО"));
        // Камера, уехавшая от кадра контроллера, отмечается отдельно.
        var shown = CameraRig.shown();
        // Any distance above 0.001 between the controller's shown eye and the live camera is
        // reported separately from the verdict and does not change it.
        if (shown != null && shown.eye().dist(WorldSpace.v3(p)) > 0.001) {
            sb.append(String.format(Locale.ROOT, " · камера ≠ кадр контроллера на %.4f",
                    shown.eye().dist(WorldSpace.v3(p))));
        }
        sb.append(" · самоскрыто ").append(CameraHooks.selfHidden)
                .append(" · ").append(CameraRig.describe());
        return sb.toString();
    }

    /** N случайных шагов камеры с проверкой инвариантов после каждого. */
    private static String wcamfuzz(String args) {
        var a = args.trim().split("\\s+");
        // n is required. The seed defaults to 1, so the same arguments replay the same step
        // sequence.
        int n = Integer.parseInt(a[0]);
        long seed = a.length > 1 ? Long.parseLong(a[1]) : 1;
        var rig = CameraRig.rig();
        // rig.own must exist, because without it the fuzz run throws before it touches the camera.
        if (!CameraRig.active() || rig == null || rig.own == null) {
            throw new IllegalStateException("нет позы F7");
        }
        // The starting pose is saved so that it can be restored after the run.
        var back = CameraRig.pose();
        var s = WorldSpace.INSTANCE;
        var r = new Random(seed);
        var poses = new ArrayList<ProjectState.Camera>();
        int orbits = 0, pans = 0, zooms = 0, presets = 0, undos = 0;
        int inSolid = 0, blocked = 0;
        double tetherMax = 0;
        double minDist = Double.MAX_VALUE, maxDist = 0;
        // This is a baseline, so the report counts only tether cuts made during this run.
        int cuts0 = rig.tetherCuts;
        var details = new ArrayList<String>();
        for (int i = 0; i < n; i++) {
            // op in 0–99 splits as orbit 30%, pan 20%, zoom 20%, preset 20% and undo 10%. An undo
            // with no recorded poses is skipped via continue, so fewer than n steps may be
            // checked.
            int op = r.nextInt(100);
            String what;
            if (op < 30) {
                CameraRig.orbit(r.nextGaussian() * 60, r.nextGaussian() * 40);
                what = "orbit";
                orbits++;
            } else if (op < 50) {
                CameraRig.pan(r.nextGaussian() * 50, r.nextGaussian() * 50);
                what = "pan";
                pans++;
            } else if (op < 70) {
                CameraRig.zoom(r.nextGaussian() * 3);
                what = "zoom";
                zooms++;
            } else if (op < 90) {
                what = new String[]{"own", "side", "top", "close"}[r.nextInt(4)];
                CameraRig.preset(what);
                presets++;
            } else if (!poses.isEmpty()) {
                // An undo jumps back to a random pose recorded earlier in this run, using the
                // CAM_UNDO_MS transition.
                CameraRig.set(poses.get(r.nextInt(poses.size())), Consts.CAM_UNDO_MS);
                what = "undo";
                undos++;
            } else {
                continue;
            }
            // Инварианты — по итоговой позе после перехода.
            CameraRig.finishTransition();
            // Each checked step adds its end pose, so later undos can return to it.
            poses.add(CameraRig.pose());
            var shot = rig.shot(s);
            var aim = rig.aim(s);
            boolean solid = s.solid(shot.eye());
            boolean ray = s.clear(aim, shot.eye()) < 1.0;
            if (solid) inSolid++;
            if (ray) blocked++;
            // Only the first five failures are kept, for the log and for "первый сбой".
            if ((solid || ray) && details.size() < 5) {
                details.add("шаг " + i + " " + what + " " + rig.target + " eye " + shot.eye());
            }
            double t = shot.eye().dist(rig.anchor);
            tetherMax = Math.max(tetherMax, t);
            // Steps on the own preset are left out of the visible-distance range. If every step
            // was own, minDist stays at MAX_VALUE and is reported as 0.
            if (!rig.target.own()) {
                double d = shot.eye().dist(aim);
                minDist = Math.min(minDist, d);
                maxDist = Math.max(maxDist, d);
            }
        }
        // Вернуть исходную позу.
        CameraRig.set(back, 0);
        for (String d : details) DaldelinSS.LOG.warn("DaldelinSS camera: wcamfuzz — {}", d);
        // Итог всегда — метрики видны и на годном прогоне.
        return String.format(Locale.ROOT,
                "шагов %d seed %d (орбита %d, сдвиг %d, зум %d, пресет %d, возврат %d)"
                        + " · eyeInSolid %d · blockedRay %d · привязь max %.3f (≤ %.0f)"
                        + " · видимый dist %.3f–%.3f · урезано привязью %d · %s%s",
                n, seed, orbits, pans, zooms, presets, undos, inSolid, blocked, tetherMax,
                Consts.CAM_TETHER, minDist == Double.MAX_VALUE ? 0 : minDist, maxDist,
                rig.tetherCuts - cuts0,
                inSolid == 0 && blocked == 0 && tetherMax <= Consts.CAM_TETHER + 1e-6
                        ? "годно" : "МИМО",
                details.isEmpty() ? "" : " · первый сбой: " + details.get(0));
    }

    // --- wcompare thumb: сверка миниатюры и кадра ---

    /** Черновик сравнения: поллинг ждёт два асинхронных источника. */
    private static final class Compare {
        /**
         * This timestamp is read for the 15 s staleness check.
         */
        final long started = System.currentTimeMillis();
        final String sid;
        final int n;
        /**
         * thumb is assigned by the task handed to mc.method_18858, and live is assigned in the
         * FrameCopy.probe callback.
         */
        int[] thumb;   // ARGB320×180 с диска
        int[] live;    // ARGB320×180 из FrameCopy
        /**
         * Any non-null error makes the next poll clear the draft and throw.
         */
        String error;

        Compare(String sid, int n) {
            this.sid = sid;
            this.n = n;
        }
    }

    private static final int THUMB_W = 320;
    private static final int THUMB_H = 180;

    /** Сколько черновик ждёт источников, прежде чем считаться устаревшим. */
    private static final long COMPARE_STALE_MS = 15_000L;
    /**
     * There is only one draft at a time. A new one is created only when this field is null.
     */
    private static Compare compare;

    /**
     * Миниатюра слепка с диска и живой кадр, приведённые к 320×180, и MAE
     * между ними. Первый вызов запускает оба источника, следующие — опрашивают.
     */
    private static String wcompare(String args) {
        if (!"thumb".equals(args.trim())) throw new IllegalArgumentException("wcompare thumb");
        var job = compare;
        // For example, a draft started at t and polled at t + 15 001 ms is dropped, and a fresh
        // one starts in the same call.
        if (job != null && System.currentTimeMillis() - job.started > COMPARE_STALE_MS) {
            compare = null;
            job = null;
        }
        if (job == null) {
            var entry = CameraRig.snap();
            if (entry == null || entry.sid() == null) throw new IllegalStateException("слепка нет");
            var j = new Compare(entry.sid(), entry.n());
            compare = j;
            // Оба источника — в 320×180 через ближайшее.
            var file = SsPaths.thumb(j.sid, j.n);
            var mc = class_310.method_1551();
            // The IO task does not write into j itself. It passes its pixels and error into
            // mc.method_18858 as effectively final copies.
            SsThreads.run(SsThreads.io(), "wcompare: миниатюра", () -> {
                int[] px = null;
                String err = null;
                // The decoded image is closed by try-with-resources. Any exception, including a
                // missing file, becomes error text instead of propagating.
                try (var img = QuickThumbs.decode(Files.readAllBytes(file))) {
                    px = argb(img, THUMB_W, THUMB_H);
                } catch (Exception e) {
                    err = "миниатюра " + file.getFileName() + ": " + e;
                }
                int[] out = px;
                String e2 = err;
                mc.method_18858(() -> {
                    if (e2 != null) j.error = e2;
                    j.thumb = out;
                });
            });
            // The frame is requested directly at 320×180, and a null pixel array is recorded as an
            // error.
            FrameCopy.probe(THUMB_W, THUMB_H, px -> {
                if (px == null) j.error = "кадр не прочитан";
                j.live = px;
            });
            // The first call only starts the sources and reports nothing yet.
            return null;
        }
        // Errors are checked before results, and the draft is cleared so that the next call starts
        // over.
        if (job.error != null) {
            compare = null;
            throw new IllegalStateException(job.error);
        }
        // The draft is cleared before computing, so the next wcompare call snapshots again.
        if (job.thumb != null && job.live != null) {
            compare = null;
            double sum = 0, lumT = 0, lumL = 0;
            for (int i = 0; i < job.thumb.length; i++) {
                int t = job.thumb[i];
                int l = job.live[i];
                // The shifts 0, 8 and 16 cover blue, green and red, and alpha is ignored. MAE
                // divides the sum by 320·180·3 = 172 800. A single red difference of 200 against
                // 100 adds 100 to the sum.
                for (int sh = 0; sh <= 16; sh += 8) {
                    sum += Math.abs(((t >> sh) & 0xFF) - ((l >> sh) & 0xFF));
                }
                lumT += luma(t);
                lumL += luma(l);
            }
            int count = job.thumb.length;
            double mae = sum / (count * 3.0);
            // Пара кадров — для сверки на глаз.
            writePair(job);
            return String.format(Locale.ROOT,
                    "слепок №%d · MAE %.2f (0…255) · яркость миниатюра %.1f, превью %.1f"
                            + " · пара PNG: votivess/spike/camera/compare-%s-%d-{thumb,live}.png",
                    job.n, mae, lumT / count, lumL / count, job.sid, job.n);
        }
        return null;
    }

    /** ARGB нативного изображения, приведённого к w×h ближайшим. */
    private static int[] argb(class_1011 img, int w, int h) {
        // Each target row maps to source row y·H/h, clamped to H−1. For example, H = 360 and h =
        // 180 map y = 179 to row 358, and a width of 100 scaled to 320 maps x = 319 to column 99.
        var out = new int[w * h];
        for (int y = 0; y < h; y++) {
            int sy = Math.min(img.method_4323() - 1, y * img.method_4323() / h);
            for (int x = 0; x < w; x++) {
                int sx = Math.min(img.method_4307() - 1, x * img.method_4307() / w);
                // The red and blue bytes are swapped to turn ABGR into ARGB, and alpha is forced
                // opaque.
                int c = img.method_4315(sx, sy); // ABGR
                out[y * w + x] = 0xFF000000 | ((c & 0xFF) << 16) | (c & 0xFF00) | ((c >> 16) & 0xFF);
            }
        }
        return out;
    }

    private static double luma(int c) {
        // These are the Rec. 709 luma weights applied to the red, green and blue bytes of an ARGB
        // value.
        return 0.2126 * ((c >> 16) & 0xFF) + 0.7152 * ((c >> 8) & 0xFF) + 0.0722 * (c & 0xFF);
    }

    private static void writePair(Compare job) {
        // Запись — в фоновом потоке. Ошибка записи не приговор стенда:
        // сам замер уже вернулся.
        var thumb = job.thumb;
        var live = job.live;
        SsThreads.run(SsThreads.io(), "wcompare: пара PNG", () -> {
            try {
                // The directory spike/camera under SsPaths.root() is created if needed.
                var dir = SsPaths.ensure(SsPaths.root().resolve("spike").resolve("camera"));
                // The names depend only on sid and n, so repeated comparisons of the same snapshot
                // overwrite the pair.
                write(dir.resolve("compare-" + job.sid + "-" + job.n + "-thumb.png"), thumb);
                write(dir.resolve("compare-" + job.sid + "-" + job.n + "-live.png"), live);
            } catch (Exception e) {
                DaldelinSS.LOG.warn("DaldelinSS camera: пара PNG wcompare — {}", e.toString());
            }
        });
    }

    private static void write(Path file, int[] px) throws IOException {
        // The image is always 320×180, so px must hold THUMB_W·THUMB_H values. The same byte swap
        // turns ARGB back into ABGR, and the image is closed after saving.
        try (var img = new class_1011(THUMB_W, THUMB_H, false)) {
            for (int y = 0; y < THUMB_H; y++) {
                for (int x = 0; x < THUMB_W; x++) {
                    int c = px[y * THUMB_W + x]; // ARGB
                    img.method_4305(x, y, 0xFF000000 | ((c & 0xFF) << 16) | (c & 0xFF00)
                            | ((c >> 16) & 0xFF));
                }
            }
            img.method_4314(file);
        }
    }

    /**
     * A malformed number throws NumberFormatException, which stops the wcam command.
     */
    private static double num(String s) {
        return Double.parseDouble(s);
    }
}
