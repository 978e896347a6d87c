// Stand-in for Minecraft 1.21 (host, not served by any registry): a world (World).
package net.minecraft;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

/**
 * A flat world: stone below {@link #GROUND_Y}, air above; a clock (time of day in ticks, 24000 a
 * day, 6000 noon) and weather whose rain and thunder levels ease towards their targets by 0.01 a
 * tick.
 */
public abstract class class_1937 {
    /** OVERWORLD. */
    public static final class_5321<class_1937> field_25179 =
            new class_5321<>(class_2960.method_60655("minecraft", "overworld"));

    /** The top of the ground: blocks below this height are solid. */
    static final int GROUND_Y = 64;

    private final class_5321<class_1937> key;
    protected final List<class_1297> entities = new ArrayList<>();
    private long timeOfDay;
    private boolean raining, thundering;
    private float rain, prevRain, thunder, prevThunder;

    protected class_1937(class_5321<class_1937> key, long timeOfDay) {
        this.key = key;
        this.timeOfDay = timeOfDay;
    }

    /** getRegistryKey: the dimension. */
    public class_5321<class_1937> method_27983() {
        return key;
    }

    /** getTimeOfDay. */
    public long method_8532() {
        return timeOfDay;
    }

    /** Sets the time of day, as the server's time updates do. */
    public void setTimeOfDay(long timeOfDay) {
        this.timeOfDay = timeOfDay;
    }

    /**
     * getSkyAngleRadians: the sun's turn in radians, 0 at noon (sun straight up), π at midnight,
     * interpolated inside the tick.
     */
    public float method_8442(float tickDelta) {
        // The angle grows linearly with time here; Minecraft's overworld eases it with a cosine
        // term, so the two agree only at noon and midnight.
        double t = (Math.floorMod(timeOfDay, 24000L) + tickDelta) / 24000.0 - 0.25;
        return (float) ((t - Math.floor(t)) * Math.PI * 2.0);
    }

    /** getRainGradient. */
    public float method_8430(float delta) {
        return prevRain + (rain - prevRain) * delta;
    }

    /** getThunderGradient (scaled by the rain, as thunder only comes with rain). */
    public float method_8478(float delta) {
        return (prevThunder + (thunder - prevThunder) * delta) * method_8430(delta);
    }

    /** Sets the weather the levels move towards, as the server's weather changes do. */
    public void setWeather(boolean raining, boolean thundering) {
        this.raining = raining;
        this.thundering = thundering;
    }

    /** getBlockState. */
    public class_2680 method_8320(class_2338 pos) {
        return pos.method_10264() < GROUND_Y ? class_2680.STONE : class_2680.AIR;
    }

    /** raycast: the first block face the segment enters, or a miss at its end. */
    public class_3965 method_17742(class_3959 ctx) {
        class_243 a = ctx.start();
        class_243 b = ctx.end();
        double[] d = {b.field_1352 - a.field_1352, b.field_1351 - a.field_1351, b.field_1350 - a.field_1350};
        int[] cell = {floor(a.field_1352), floor(a.field_1351), floor(a.field_1350)};
        int[] last = {floor(b.field_1352), floor(b.field_1351), floor(b.field_1350)};
        double[] o = {a.field_1352, a.field_1351, a.field_1350};
        int[] step = new int[3];
        double[] tMax = new double[3];
        double[] tDelta = new double[3];
        for (int i = 0; i < 3; i++) {
            step[i] = d[i] > 0 ? 1 : d[i] < 0 ? -1 : 0;
            tDelta[i] = step[i] == 0 ? Double.POSITIVE_INFINITY : 1.0 / Math.abs(d[i]);
            tMax[i] = step[i] > 0 ? (cell[i] + 1 - o[i]) / d[i]
                    : step[i] < 0 ? (o[i] - cell[i]) / -d[i] : Double.POSITIVE_INFINITY;
        }
        int dominant = Math.abs(d[0]) >= Math.abs(d[1]) && Math.abs(d[0]) >= Math.abs(d[2]) ? 0
                : Math.abs(d[1]) >= Math.abs(d[2]) ? 1 : 2;
        while (true) {
            class_2338 pos = new class_2338(cell[0], cell[1], cell[2]);
            class_3965 hit = hitIn(ctx, pos, a, b, d, dominant);
            if (hit != null) {
                return hit;
            }
            if (cell[0] == last[0] && cell[1] == last[1] && cell[2] == last[2]) {
                break;
            }
            int i = tMax[0] <= tMax[1] && tMax[0] <= tMax[2] ? 0 : tMax[1] <= tMax[2] ? 1 : 2;
            if (tMax[i] > 1.0) {
                break;
            }
            cell[i] += step[i];
            tMax[i] += tDelta[i];
        }
        return new class_3965(b, class_2350.facing(dominant, -d[dominant]), class_2338.method_49637(
                b.field_1352, b.field_1351, b.field_1350), true);
    }

    /** The nearest entry of the segment into the block's shape at {@code pos}, or null. */
    private class_3965 hitIn(class_3959 ctx, class_2338 pos, class_243 a, class_243 b, double[] d, int dominant) {
        class_265 shape = ctx.shape(method_8320(pos), this, pos);
        double[] best = null;
        for (class_238 box : shape.method_1090()) {
            double[] e = box.moved(pos.method_10263(), pos.method_10264(), pos.method_10260()).entry(a, b);
            if (e != null && (best == null || e[0] < best[0])) {
                best = e;
            }
        }
        if (best == null) {
            return null;
        }
        int axis = best[1] < 0 ? dominant : (int) best[1];
        class_243 at = a.method_1019(b.method_1020(a).method_1021(best[0]));
        return new class_3965(at, class_2350.facing(axis, d[axis]), pos, false);
    }

    /** getOtherEntities(except, box, predicate). */
    public List<class_1297> method_8333(class_1297 except, class_238 box, Predicate<? super class_1297> predicate) {
        List<class_1297> out = new ArrayList<>();
        for (class_1297 e : entities) {
            if (e != except && e.method_5829().overlaps(box) && predicate.test(e)) {
                out.add(e);
            }
        }
        return out;
    }

    /** One game tick: the clock, the weather levels and every entity. */
    public void tick() {
        timeOfDay++;
        prevRain = rain;
        prevThunder = thunder;
        rain = ease(rain, raining ? 1.0f : 0.0f);
        thunder = ease(thunder, thundering ? 1.0f : 0.0f);
        for (class_1297 e : List.copyOf(entities)) {
            e.method_5773();
        }
    }

    private static float ease(float v, float target) {
        return v < target ? Math.min(target, v + 0.01f) : Math.max(target, v - 0.01f);
    }

    private static int floor(double v) {
        return (int) Math.floor(v);
    }
}
