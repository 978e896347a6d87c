/*
 * Normalizes a frame's post-processing settings and answers which passes they require. The compact
 * constructor replaces a null or unknown filter or border name with "none", clamps the strength to
 * 0..100 and substitutes default effects, so every query method can read fields without null
 * checks. passes() yields names in the fixed order haze, rays, dof, bloom, filter, finish. The
 * filter name comes from filterPass() and the finish entry from needsFinish().
 */
package ignis.votivess.render.post;

import ignis.votivess.model.ProjectState;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/** Параметры постобработки кадра: фильтр, его сила, эффекты и рамка. */
public record PostParams(String filter, int filterK, ProjectState.Effects effects, String border) {

    static final Set<String> FILTERS = Set.of(
            "none", "warm", "cold", "noir", "dag", "flash", "wound", "paint", "charcoal");
    static final Set<String> BORDERS = Set.of("none", "thin", "parchment", "dark");

    public PostParams {
        // A name outside FILTERS, e.g. "sepia", becomes "none" instead of failing.
        filter = filter != null && FILTERS.contains(filter) ? filter : "none";
        border = border != null && BORDERS.contains(border) ? border : "none";
        // E.g. 150 becomes 100 and -5 becomes 0.
        filterK = clampK(filterK);
        effects = effects == null ? ProjectState.Effects.DEFAULT : effects;
    }

    /** Параметры из кадра; {@code null} — кадр по умолчанию. */
    public static PostParams of(ProjectState.Frame frame) {
        if (frame == null) frame = ProjectState.Frame.DEFAULT;
        return new PostParams(frame.filter().id(), frame.filter().k(), frame.effects(), frame.border());
    }

    /**
     * True only with no filter, no border and all eight effect toggles off; filterK is not checked
     * because a "none" filter has no strength to apply.
     */
    public boolean identity() {
        var e = effects;
        return "none".equals(filter) && "none".equals(border)
                && !e.bars().on() && !e.vignette().on() && !e.dof().on() && !e.bloom().on()
                && !e.rays().on() && !e.haze().on() && !e.grain().on() && !e.chroma().on();
    }

    /** Нужен ли канал глубины (DoF / туман / лучи / графит). */
    public boolean needsDepth() {
        return effects.dof().on() || effects.haze().on() || effects.rays().on() || "charcoal".equals(filter);
    }

    /** Упорядоченный список проходов. */
    public List<String> passes() {
        // Capacity 6 covers the longest possible list: four effects, one filter pass and the
        // finish.
        var out = new ArrayList<String>(6);
        if (effects.haze().on()) out.add("haze");
        if (effects.rays().on()) out.add("rays");
        if (effects.dof().on())  out.add("dof");
        if (effects.bloom().on()) out.add("bloom");
        String f = filterPass();
        if (f != null) out.add(f);
        if (needsFinish()) out.add("finish");
        return out;
    }

    /** Проход фильтра: grade, kuwahara или sketch; {@code null} — без фильтра. */
    String filterPass() {
        // Only "paint" and "charcoal" get dedicated programs; every other accepted filter, e.g.
        // "noir", shares the colour-grade pass.
        return switch (filter) {
            case "none" -> null;
            case "paint" -> "kuwahara";
            case "charcoal" -> "sketch";
            default -> "grade";
        };
    }

    /** Финишь: полосы, виньетка, зерно, хроматика, рамка и компаньоны фильтра. */
    boolean needsFinish() {
        var e = effects;
        return e.bars().on() || e.vignette().on() || e.grain().on() || e.chroma().on()
                || !"none".equals(border) || PostLooks.hasCompanions(filter);
    }

    /** {@code kPercent/100} с ограничением 0..100. */
    static float k(int kPercent) {
        // E.g. 35 gives 0.35 and 150 gives 1.0.
        return clampK(kPercent) / 100f;
    }

    private static int clampK(int k) {
        return Math.max(0, Math.min(100, k));
    }
}
