/*
 * Holds id-to-label tables for filters, effects and borders, and builds a one-line summary of a
 * frame's post-processing. Each table row is {id, label}, and labels are found by a linear scan.
 * processing appends the filter first, then the effects in EFFECTS order as reported by isOn, then
 * the border. withoutDepthEffects returns the frame produced by withEffects with dof, haze and
 * rays switched off.
 */
package ignis.votivess.model;

/**
 * Подписи фильтров, эффектов и рамок.
 */
public final class FxNames {
    private FxNames() {}

    /**
     * Rows are {id, label}; for EFFECTS the row order is also the order in which processing lists
     * enabled effects.
     */
    public static final String[][] FILTERS = {
        {"none", "Без фильтра"},
        {"warm", "Тёплый вечер"},
        {"cold", "Холодная ночь"},
        {"noir", "Ч/Б"},
        {"dag", "Дагеротип"},
        {"flash", "Воспоминание"},
        {"wound", "Ранение"},
        {"paint", "Живопись"},
        {"charcoal", "Эскиз углём"},
    };

    public static final String[][] EFFECTS = {
        {"bars", "Кинополосы"},
        {"vignette", "Виньетка"},
        {"dof", "Глубина резкости"},
        {"bloom", "Свечение"},
        {"rays", "Лучи света"},
        {"haze", "Дымка"},
        {"grain", "Зерно плёнки"},
        {"chroma", "Хроматическая аберрация"},
    };

    public static final String[][] BORDERS = {
        {"none", "Нет"},
        {"thin", "Тонкая"},
        {"parchment", "Пергамент"},
        {"dark", "Тёмная"},
    };

    public static String filterLabel(String id) { return label(FILTERS, id); }
    public static String effectLabel(String id) { return label(EFFECTS, id); }
    public static String borderLabel(String id) { return label(BORDERS, id); }

    private static String label(String[][] t, String id) {
        // The first matching row wins; an unknown id is returned as its own label, and a null id
        // matches nothing and comes back as null.
        for (String[] r : t) if (r[0].equals(id)) return r[1];
        return id;
    }

    /**
     * Включён ли эффект id в наборе e.
     */
    public static boolean isOn(ProjectState.Effects e, String id) {
        // A null id throws NullPointerException here; ids outside the eight listed give false.
        return switch (id) {
            case "bars" -> e.bars().on();
            case "vignette" -> e.vignette().on();
            case "dof" -> e.dof().on();
            case "bloom" -> e.bloom().on();
            case "rays" -> e.rays().on();
            case "haze" -> e.haze().on();
            case "grain" -> e.grain().on();
            case "chroma" -> e.chroma().on();
            default -> false;
        };
    }

    /**
     * Строка постобработки кадра или пустая.
     */
    public static String processing(ProjectState.Frame fr) {
        StringBuilder sb = new StringBuilder();
        // Example: filter warm with k 40, vignette on and border thin give " · Тёплый вечер 40% ·
        // Виньетка · Тонкая", with a leading separator; filter none, no effects and border none
        // give "".
        if (!"none".equals(fr.filter().id())) {
            sb.append(" · ").append(filterLabel(fr.filter().id()))
                .append(' ').append(fr.filter().k()).append('%');
        }
        for (String[] e : EFFECTS) {
            // Only ids listed in EFFECTS are checked, so an effect missing from the table never
            // appears in the summary.
            if (isOn(fr.effects(), e[0])) sb.append(" · ").append(e[1]);
        }
        if (!"none".equals(fr.border())) {
            sb.append(" · ").append(borderLabel(fr.border()));
        }
        return sb.toString();
    }

    /**
     * Кадр с выключенными эффектами глубины (dof, haze, rays).
     */
    public static ProjectState.Frame withoutDepthEffects(ProjectState.Frame f) {
        ProjectState.Effects e = f.effects();
        return f.withEffects(e
            .withDof(e.dof().withOn(false))
            .withHaze(e.haze().withOn(false))
            .withRays(e.rays().withOn(false)));
    }
}
