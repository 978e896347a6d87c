/*
 * Decides, without side effects, which scene effects should be seeded and how to move from the
 * currently seeded set to that target. state ranks each effect by dimension, distance, system
 * availability and hidden flag. diff turns the LIVE effects into remove and put operations, and
 * apply replays them onto a copy of the seeded map. key hashes an id into a 64-bit seed key, and
 * rgb parses a hex colour with a fallback.
 */
package ignis.votivess.fx;

import ignis.votivess.model.ProjectState;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Чистая логика сцены: целевое состояние эффекта, дифф с засевом, ключ засева, разбор цвета.
 */
public final class ScenePlan {
    private ScenePlan() {}

    /** Состояние эффекта относительно наблюдателя и доступных систем. */
    public enum Status {
        LIVE,
        HIDDEN,
        FAR,
        OTHER_DIM,
        NO_SYSTEM
    }

    /** Система, которая отвечает за тип эффекта. */
    public enum Target {
        EMBERS,
        WEATHER,
        NONE
    }

    public static Target target(String kind) {
        if (kind == null) return Target.NONE;
        return switch (kind) {
            case "sparks" -> Target.EMBERS;
            case "dust", "leaves", "drip", "steam" -> Target.WEATHER;
            default -> Target.NONE;
        };
    }

    /** dim==null — измерение неизвестно: тогда OTHER_DIM не применяем. */
    public record Ctx(String dim, double[] eye, boolean embers, boolean weather, double farBlocks) {
        public boolean available(String kind) {
            return switch (target(kind)) {
                case EMBERS -> embers;
                case WEATHER -> weather;
                case NONE -> false;
            };
        }
    }

    public static Status state(ProjectState.SceneFx fx, Ctx c) {
        // The checks run in a fixed order and the first match wins, so an effect in another
        // dimension is OTHER_DIM even when hidden, and a far effect with no system is FAR.
        if (otherDim(fx, c)) return Status.OTHER_DIM;
        double d = distance(fx, c);
        // A NaN distance, from a missing eye position, never counts as far.
        if (!Double.isNaN(d) && d > c.farBlocks()) return Status.FAR;
        if (!c.available(fx.kind())) return Status.NO_SYSTEM;
        if (fx.hidden()) return Status.HIDDEN;
        return Status.LIVE;
    }

    /** NaN — если эффект в другом измерении или позиции глаза нет. */
    public static double distance(ProjectState.SceneFx fx, Ctx c) {
        if (otherDim(fx, c) || c.eye() == null) return Double.NaN;
        double dx = fx.pos().x() - c.eye()[0];
        double dy = fx.pos().y() - c.eye()[1];
        double dz = fx.pos().z() - c.eye()[2];
        return Math.sqrt(dx * dx + dy * dy + dz * dz);
    }

    private static boolean otherDim(ProjectState.SceneFx fx, Ctx c) {
        return fx.dim() != null && c.dim() != null && !fx.dim().equals(c.dim());
    }

    public enum Act {
        PUT,
        REMOVE
    }

    public record Op(Act act, ProjectState.SceneFx fx, boolean warm) {}

    /**
     * Операции, приводящие засев к живым целям: сначала удаления, затем постановки.
     * warm — эффект засевается заново.
     */
    public static List<Op> diff(
            Map<String, ProjectState.SceneFx> seeded, List<ProjectState.SceneFx> effects, Ctx c, boolean reseed) {
        var live = new LinkedHashMap<String, ProjectState.SceneFx>();
        // LinkedHashMap keeps list order; a later effect with a duplicate id replaces the earlier
        // value but keeps its position.
        for (var fx : effects) if (state(fx, c) == Status.LIVE) live.put(fx.id(), fx);

        var removes = new ArrayList<Op>();
        var puts = new ArrayList<Op>();
        for (var e : seeded.entrySet()) {
            var want = live.get(e.getKey());
            var was = e.getValue();
            // A change of kind removes the old entry, so the new kind is then put fresh with warm
            // set.
            if (want == null || !want.kind().equals(was.kind())) removes.add(new Op(Act.REMOVE, was, false));
        }
        for (var fx : live.values()) {
            var was = seeded.get(fx.id());
            boolean sameKind = was != null && was.kind().equals(fx.kind());
            if (!reseed && sameKind) {
                // The same kind without reseed emits a PUT only when the record differs, and warm
                // stays false.
                if (!was.equals(fx)) puts.add(new Op(Act.PUT, fx, false));
            } else {
                puts.add(new Op(Act.PUT, fx, true));
            }
        }
        // Removes come before puts, so applying them in order never deletes an entry just put for
        // the same id.
        removes.addAll(puts);
        return removes;
    }

    public static Map<String, ProjectState.SceneFx> apply(
            Map<String, ProjectState.SceneFx> seeded, List<Op> ops) {
        // Works on a copy and leaves the passed map unchanged.
        var out = new HashMap<>(seeded);
        for (var op : ops) {
            if (op.act() == Act.REMOVE) out.remove(op.fx().id());
            else out.put(op.fx().id(), op.fx());
        }
        return out;
    }

    /** Ключ засева из id (FNV-1a, 64 бита). */
    public static long key(String id) {
        // An empty id returns the offset basis unchanged.
        long h = 0xcbf29ce484222325L;
        for (int i = 0; i < id.length(); i++) {
            h ^= id.charAt(i);
            h *= 0x100000001b3L;
        }
        return h;
    }

    /** #rrggbb → 0xRRGGBB. Любой мусор — в dflt. */
    public static int rgb(String color, int dflt) {
        if (color == null) return dflt;
        var s = color.trim();
        if (s.startsWith("#")) s = s.substring(1);
        // After an optional leading #, exactly six characters are required, so "#fff" gives dflt
        // while "ab12ef" gives 0xab12ef.
        if (s.length() != 6) return dflt;
        try {
            return Integer.parseInt(s.toLowerCase(Locale.ROOT), 16);
        } catch (NumberFormatException e) {
            return dflt;
        }
    }
}
