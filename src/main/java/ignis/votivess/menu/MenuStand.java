package ignis.votivess.menu;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import net.fabricmc.fabric.api.client.screen.v1.Screens;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_339;
import net.minecraft.class_4185;
import net.minecraft.class_437;
import net.minecraft.class_442;

import daldelin.ss.spike.SpikeAutopilot;

/**
 * Стенд проверки кнопок главного меню. Команда {@code tbuttons} описывает видимые кнопки и
 * порядок в рядах; с аргументом {@code relayout} сначала добавляет в экран скрытую кнопку
 * (children-change), затем вызывает resize и отдаёт оба снимка.
 */
final class MenuStand {

    /**
     * Stages 1 and 2 return null until this many calls have passed, so the screen can settle
     * before each snapshot.
     */
    private static final int SETTLE_FRAMES = 3;
    /** Если не дождались ожидаемого события — сбросить, чтобы следующий вызов начал заново. */
    private static final long STALE_MS = 5000L;

    /**
     * The stage survives between calls, and only stage 0 starts a new run. It is reset when the
     * screen is not the main menu, when a run goes stale, or when the final snapshot is returned.
     */
    private static int stage;   // 0 — простой / 1 — ждём после children-change / 2 — ждём после resize
    private static int frames;
    private static long startedMs;
    private static String first;

    // подписи кнопок главного меню
    private static final String HERO = "Войти в мир";
    private static final String OPTIONS = "Настройки";
    private static final String QUIT = "Выход";
    private static final String REPLAY = "Реплеи";
    /** Допуск по Y центра, в пределах которого виджеты считаются одним рядом. */
    private static final int ROW_SLACK = 2;

    private MenuStand() {
    }

    static void register() {
        SpikeAutopilot.registerWait("tbuttons", MenuStand::tbuttons, 4000L);
        SpikeAutopilot.register("goffer",
                args -> args.trim().equals("force") ? AutostartOffer.force()
                        : AutostartOffer.describe() + " | newCount=" + TitleEntry.newCount());
    }

    private static String tbuttons(String args) {
        var mc = class_310.method_1551();
        class_437 s = mc.field_1755;
        if (!(s instanceof class_442)) {
            stage = 0;
            throw new IllegalStateException(
                    "не главное меню: " + (s == null ? "null" : s.getClass().getName()));
        }
        long now = System.currentTimeMillis();
        // A run left unfinished for longer than STALE_MS is dropped, so a later relayout starts
        // from scratch instead of taking up an old snapshot.
        if (stage != 0 && now - startedMs > STALE_MS) {
            stage = 0; // прошлый вызов протух — начинаем заново
        }
        switch (stage) {
            // перестраивать экран может только явный запрос relayout
            case 0 -> {
                // Without "relayout" the call only describes the screen and leaves the stage at 0.
                if (!args.trim().equals("relayout")) return describe(s);
                startedMs = now;
                frames = 0;
                stage = 1;
                // The probe has an empty label and zero size, and is hidden, so describe() filters
                // it out. Adding it to the button list is the children-change being tested.
                var probe = class_4185.method_46430(class_2561.method_43473(), b -> {
                }).method_46434(0, 0, 0, 0).method_46431();
                probe.field_22764 = false;
                Screens.getButtons(s).add(probe); // children-change
                return null;
            }
            case 1 -> {
                // The pre-increment gives two null results and then the snapshot on the third call
                // when SETTLE_FRAMES is 3.
                if (++frames < SETTLE_FRAMES) return null;
                first = describe(s);
                frames = 0;
                stage = 2;
                // This resizes to the screen's own current dimensions, so only the rebuild changes
                // and the size does not.
                s.method_25410(mc, s.field_22789, s.field_22790); // resize
                return null;
            }
            default -> {
                if (++frames < SETTLE_FRAMES) return null;
                // The stage is cleared before returning, so the next call starts idle.
                stage = 0;
                return "children-change: " + first + " || resize: " + describe(s);
            }
        }
    }

    /**
     * Видимые кнопки, разложенные по рядам снизу вверх: вердикт, затем каждая кнопка с
     * классом, меткой мода, координатами и размерами.
     */
    private static String describe(class_437 s) {
        List<class_339> shown = new ArrayList<>();
        // Only visible widgets count, which keeps the hidden probe out of both snapshots.
        for (class_339 b : Screens.getButtons(s)) if (b.field_22764) shown.add(b);
        List<List<class_339>> rows = rows(shown);

        StringBuilder flat = new StringBuilder();
        for (List<class_339> row : rows) for (class_339 b : row) {
            String cls = b.getClass().getName();
            String low = cls.toLowerCase(Locale.ROOT);
            String tag = low.contains("votivess") ? " [votivess]" : low.contains("replaymod") ? " [replaymod]" : "";
            if (!flat.isEmpty()) flat.append(" | ");
            flat.append('«').append(caps(b)).append('»').append(' ')
                    .append(cls.substring(cls.lastIndexOf('.') + 1)).append(tag)
                    .append(' ').append(b.method_46426()).append(',').append(b.method_46427()).append(',')
                    .append(b.method_25368()).append(',').append(b.method_25364())
                    .append(b.field_22763 ? "" : " inactive");
        }
        return verdict(rows) + " :: " + flat;
    }

    /**
     * Рядом считаем виджеты с центрами по Y в пределах {@link #ROW_SLACK}; ряды снизу вверх,
     * внутри ряда — слева направо.
     */
    private static List<List<class_339>> rows(List<class_339> shown) {
        List<class_339> ys = new ArrayList<>(shown);
        // Sorting by centre Y in descending order puts the lowest rows on screen first.
        ys.sort(Comparator.comparingInt(MenuStand::centerY).reversed());
        List<List<class_339>> rows = new ArrayList<>();
        List<class_339> row = null;
        int rowY = 0;
        for (class_339 b : ys) {
            // A row is compared to the centre of its first widget, not a running one. With centres
            // 100, 102 and 104, 102 joins the row and 104 (4 away from 100) starts a new one.
            if (row == null || Math.abs(centerY(b) - rowY) > ROW_SLACK) {
                row = new ArrayList<>();
                rows.add(row);
                rowY = centerY(b);
            }
            row.add(b);
        }
        // Left-to-right order is set only after grouping, because grouping needs the Y order.
        for (List<class_339> r : rows) r.sort(Comparator.comparingInt(class_339::method_46426));
        return rows;
    }

    /**
     * Вердикт по порядку: в конце «Настройки» и «Выход», перед ними хвост из
     * {@link #tailOrder()}, герой — в центре перед «Настройками» ({@code mode=center}) или
     * первым ({@code mode=fallback}); плюс наличие и группировка РЕПЛЕИ и СС-КИ.
     */
    private static String verdict(List<List<class_339>> rows) {
        List<class_339> flat = new ArrayList<>();
        for (List<class_339> r : rows) flat.addAll(r);

        class_339 replay = find(flat, "replay");
        class_339 ss = find(flat, "votivess");
        String missing = replay == null && ss == null ? "нет ни РЕПЛЕИ, ни СС-КИ"
                : replay == null ? "нет РЕПЛЕИ"
                : ss == null ? "нет СС-КИ" : null;

        class_339 heroBtn = null;
        // Case is ignored here, and if there are several matches the last one wins.
        for (class_339 b : flat) if (b.method_25369().getString().equalsIgnoreCase(HERO)) heroBtn = b;
        if (heroBtn == null) {
            return (missing != null ? missing : "РЕПЛЕИ и СС-КИ есть") + "; героя нет (без DaldelinMenu?) — порядок не проверен";
        }

        // хвост — найденные кнопки в порядке tailOrder(); справа — «Настройки» и «Выход»
        List<String> tail = tailOrder();
        List<class_339> tailBtns = new ArrayList<>();
        for (String id : tail) {
            class_339 b = find(flat, id);
            if (b != null) tailBtns.add(b);
        }
        List<class_339> rightBtns = new ArrayList<>();
        for (String lbl : List.of(OPTIONS, QUIT)) {
            // Case matters here. Duplicate labels are all added, which lengthens the required
            // suffix.
            for (class_339 b : flat) if (b.method_25369().getString().equals(lbl)) rightBtns.add(b);
        }
        List<class_339> withoutHero = new ArrayList<>(flat);
        withoutHero.remove(heroBtn);
        List<String> defects = new ArrayList<>();
        // порядок без героя: правые кнопки в самом конце, хвост прямо перед ними
        int suffix = rightBtns.size();
        if (withoutHero.size() < suffix || !withoutHero.subList(withoutHero.size() - suffix, withoutHero.size()).equals(rightBtns)) {
            defects.add("в конце не " + names(rightBtns));
        }
        // A negative start means there are fewer widgets than the tail and right buttons need, so
        // the check fails instead of indexing.
        int tailStart = withoutHero.size() - suffix - tailBtns.size();
        if (tailStart < 0 || !withoutHero.subList(tailStart, tailStart + tailBtns.size()).equals(tailBtns)) {
            defects.add("перед «Настройками» не хвост " + names(tailBtns));
        }
        // This index is taken in flat, which still holds the hero. With 6 widgets and 2 right
        // buttons, center mode needs the hero at index 3, and all widgets in one row.
        int hi = flat.indexOf(heroBtn);
        String mode;
        // A lone hero at index 0 is not counted as fallback.
        if (hi == 0 && flat.size() > 1) {
            mode = "fallback";
            defects.add("герой первым — DaldelinMenu разложил ряд переносом");
        } else if (hi == flat.size() - suffix - 1 && rows.size() == 1) mode = "center";
        else {
            mode = "?";
            defects.add("герой ни в центре между хвостом и «Настройками», ни первым");
        }
        if (replay != null && ss != null) {
            boolean sameRow = false;
            for (List<class_339> r : rows) sameRow |= r.contains(replay) && r.contains(ss);
            if (!sameRow) defects.add("РЕПЛЕИ и СС-КИ в разных рядах");
        }

        StringBuilder shape = new StringBuilder();
        for (List<class_339> r : rows) {
            if (!shape.isEmpty()) shape.append(" / ");
            StringBuilder line = new StringBuilder();
            for (class_339 b : r) {
                if (!line.isEmpty()) line.append(" · ");
                line.append(b == heroBtn ? "[" + caps(b) + "]" : caps(b));
            }
            shape.append(line);
        }
        return "orderOk=" + defects.isEmpty() + (defects.isEmpty() ? "" : " " + defects)
                + (missing != null ? " " + missing : "") + " " + grouped(rows, replay, ss)
                + " mode=" + mode + " tail=" + tail + " rows(снизу вверх)=" + shape;
    }

    /**
     * «Группой» = соседи в одном ряду, зазор между которыми меньше наименьшего зазора между
     * прочими соседями ряда (в ряду из одной пары — не больше нуля), и при этом именно пара
     * {@code DaldelinButtons.pairLeft}/{@code pairRight}.
     */
    private static String grouped(List<List<class_339>> rows, class_339 replay, class_339 ss) {
        if (replay == null || ss == null) return "grouped=n/a";
        List<class_339> row = null;
        for (List<class_339> r : rows) if (r.contains(replay) && r.contains(ss)) row = r;
        if (row == null) return "grouped=false (в разных рядах)";
        int i = row.indexOf(replay);
        int j = row.indexOf(ss);
        if (Math.abs(i - j) != 1) return "grouped=false (не соседи)";
        class_339 l = row.get(Math.min(i, j));
        class_339 r = row.get(Math.max(i, j));
        int pairGap = r.method_46426() - (l.method_46426() + l.method_25368());
        int minOtherGap = Integer.MAX_VALUE;
        // These are the gaps between all other neighbours in the row. The pair's own gap is
        // skipped so it does not set the baseline.
        for (int k = 0; k + 1 < row.size(); k++) {
            class_339 a = row.get(k), b = row.get(k + 1);
            if (a == l && b == r) continue;
            minOtherGap = Math.min(minOtherGap, b.method_46426() - (a.method_46426() + a.method_25368()));
        }
        // With other gaps of 4 and 6, the pair is close only if its gap is below 4. In a row
        // holding only the pair, the gap must be 0 or less.
        boolean close = minOtherGap == Integer.MAX_VALUE ? pairGap <= 0 : pairGap < minOtherGap;
        boolean vm = menuPair(l, r);
        boolean ok = close && vm;
        return "grouped=" + ok + (ok ? "" : " (зазор " + pairGap + ", обычный "
                + (minOtherGap == Integer.MAX_VALUE ? "—" : minOtherGap) + ", общий штрих " + (vm ? "да" : "нет") + ")");
    }

    /** Это пара кнопок DaldelinMenu (а не случайный сосед). Через рефлексию — без жесткого
     *  импорта DaldelinMenu: стенд не должен рушиться на сборке без этого мода. */
    private static boolean menuPair(class_339 l, class_339 r) {
        try {
            // Catching Throwable also covers a missing class or field and a failed static
            // initialiser, which all give false.
            Class<?> cls = Class.forName("ignis.votivemenu.DaldelinButtons");
            Object pl = cls.getField("pairLeft").get(null);
            Object pr = cls.getField("pairRight").get(null);
            return pl == l && pr == r;
        } catch (Throwable t) {
            return false;
        }
    }

    /** Порядок хвоста берётся из {@code TitleOrder.TAIL} через рефлексию, а не дублируется
     *  здесь; без DaldelinMenu — порядок по умолчанию. */
    private static List<String> tailOrder() {
        try {
            Object tail = Class.forName("ignis.votivemenu.TitleOrder").getField("TAIL").get(null);
            // A TAIL that is not a List falls through to the default order.
            if (tail instanceof List<?> l) {
                List<String> ids = new ArrayList<>();
                // Each element is turned into a string, so ids compare by text whatever the
                // element type.
                for (Object x : l) ids.add(String.valueOf(x));
                return ids;
            }
        } catch (Throwable ignored) {
            // нет DaldelinMenu — берём порядок по умолчанию
        }
        return List.of("replay", "votivess");
    }

    /** Кнопка по идентификатору: {@code replay} — подпись «Реплеи» без учёта регистра,
     *  {@code votivess} — подпись, начинающаяся с «СС-ки». */
    private static class_339 find(List<class_339> flat, String id) {
        for (class_339 b : flat) {
            String t = b.method_25369().getString();
            if (id.equals("replay") && t.equalsIgnoreCase(REPLAY)) return b;
            // The prefix match is case-sensitive, and the first match is returned.
            if (id.equals("votivess") && t.startsWith(TitleEntry.LABEL)) return b;
        }
        return null;
    }

    private static String names(List<class_339> chain) {
        List<String> out = new ArrayList<>();
        for (class_339 b : chain) out.add(caps(b));
        return out.toString();
    }

    private static String caps(class_339 b) {
        return b.method_25369().getString().toUpperCase(Locale.ROOT);
    }

    private static int centerY(class_339 b) {
        // Integer division: a height of 21 puts the centre 10 below the top.
        return b.method_46427() + b.method_25364() / 2;
    }
}
