package ignis.votivess.render;

import ignis.votivess.core.Consts;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Чистые правила оценки и калибровки потребления VRAM при переборе
 * пакетов — без обращения к рендеру, файловой системе и чату.
 */
final class VramRules {
    private VramRules() {
    }

    /**
     * Высота окна, выше которой при неизвестной свободной VRAM решение —
     * UNKNOWN.
     */
    static final int UNKNOWN_ABOVE_H = 1440;

    /** Запас к среднему фактическому bpp при подгонке таблицы. */
    static final double CAL_MARGIN = 1.15;

    /** Верхняя граница допустимого отношения оценки к факту. */
    static final double CAL_MAX_RATIO = 1.5;

    /** Высота, с которой замер считается 4K. */
    static final int CAL_H = 2160;

    private static final double MB = 1024.0 * 1024.0;

    enum Decision {
        OK,
        LOW,
        UNKNOWN
    }

    /**
     * Ключ таблицы для пакета. При точном совпадении имени действует оно;
     * иначе побеждает ключ с самым длинным совпадением по буквам, с которого
     * начинается имя пакета. Для выключенного состояния — ключ "(off)", если
     * он есть в таблице.
     */
    static String key(String pack, Map<String, Double> table) {
        if (pack == null || isOff(pack)) {
            return offKey(table);
        }
        String exact = exactKey(pack, table);
        if (exact != null) {
            return exact;
        }
        List<String> keys = new ArrayList<>(table.keySet());
        // Самый длинный по буквам ключ первым; на равной длине — по самому
        // ключу, чтобы выбор не зависел от порядка таблицы.
        keys.sort(Comparator
                .comparingInt((String k) -> letters(k).length())
                .reversed()
                .thenComparing(k -> k));
        for (String k : keys) {
            // "(off)" is never matched by prefix; only a null or "(off)" pack reaches it, through
            // offKey.
            if (!isOff(k) && startsWithWord(pack, k)) {
                return k;
            }
        }
        return null;
    }

    /**
     * Начинается ли name с букв и цифр key (без учёта регистра, прочие
     * символы пропускаются) и не продолжается ли слово в name строчной
     * буквой сразу после совпадения.
     */
    static boolean startsWithWord(String name, String key) {
        String k = letters(key);
        // A key with no letters or digits would match every name, so it matches none.
        if (k.isEmpty()) {
            return false;
        }
        int i = 0;
        int j = 0;
        while (i < name.length() && j < k.length()) {
            char c = name.charAt(i);
            if (Character.isLetterOrDigit(c)) {
                if (Character.toLowerCase(c) != k.charAt(j)) {
                    return false;
                }
                j++;
            }
            i++;
        }
        // The trailing check stops a key from matching the start of a longer lowercase word, for
        // example key "ab" against "abc". A following uppercase letter, digit or separator still
        // matches. Key letters must appear in order, with non-alphanumerics in name skipped.
        return j == k.length()
                && (i >= name.length() || !Character.isLowerCase(name.charAt(i)));
    }

    /**
     * bpp в байтах/пиксель для пакета. Неизвестное имя осторожно
     * считается самым плотным из известных.
     */
    static double bpp(String pack, Map<String, Double> table) {
        String k = key(pack, table);
        if (k != null) {
            return table.get(k);
        }
        // Starts at 0, so an empty table gives bpp 0. Assumes non-negative values.
        double max = 0;
        for (double v : table.values()) {
            max = Math.max(max, v);
        }
        return max;
    }

    /** Имя распознано по таблице. */
    static boolean known(String pack, Map<String, Double> table) {
        return key(pack, table) != null;
    }

    /**
     * Метка пакета для отчёта: ключ таблицы при точном совпадении, иначе
     * само имя; null для выключенного состояния.
     */
    static String label(String pack, Map<String, Double> table) {
        if (pack == null || isOff(pack)) {
            return null;
        }
        String exact = exactKey(pack, table);
        return exact != null ? exact : pack;
    }

    /**
     * Точное совпадение имени пакета с ключом таблицы — сначала
     * побайтно, затем без учёта регистра, затем со снятием расширения
     * .zip у пакета.
     */
    private static String exactKey(String pack, Map<String, Double> table) {
        for (String k : table.keySet()) {
            if (k.equals(pack)) {
                return k;
            }
        }
        for (String k : table.keySet()) {
            if (k.equalsIgnoreCase(pack)) {
                return k;
            }
        }
        String p = pack.toLowerCase(Locale.ROOT);
        if (p.endsWith(".zip")) {
            // Cuts the original pack, not the lowercased copy, so the comparison keeps the pack's
            // characters apart from the suffix.
            String bare = pack.substring(0, pack.length() - 4);
            for (String k : table.keySet()) {
                if (k.equalsIgnoreCase(bare)) {
                    return k;
                }
            }
        }
        return null;
    }

    private static boolean isOff(String key) {
        return "(off)".equals(key);
    }

    /** Ключ выключенного состояния, если он есть в таблице. */
    private static String offKey(Map<String, Double> table) {
        return table.containsKey("(off)") ? "(off)" : null;
    }

    private static String letters(String s) {
        StringBuilder sb = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (Character.isLetterOrDigit(c)) {
                sb.append(Character.toLowerCase(c));
            }
        }
        return sb.toString();
    }

    /** Прирост площади сверх fbW×fbH, в пикселях, но не меньше 0. */
    static long deltaArea(int w, int h, int fbW, int fbH) {
        return Math.max(0L, (long) w * h - (long) fbW * fbH);
    }

    /**
     * Оценка пика в МБ: bpp и 8 байт на пиксель прироста площади плюс
     * 4 байта на пиксель окна, с долей other сверху.
     */
    static int needMb(double bpp, int w, int h, int fbW, int fbH, double other) {
        long dA = deltaArea(w, h, fbW, fbH);
        // The 8 bytes and bpp apply only to added area; 4 bytes apply to the whole window. other
        // scales the total, for example 0.20 means +20 %.
        double bytes = (bpp * dA + 8.0 * dA + 4.0 * w * h) * (1.0 + other);
        return (int) Math.ceil(bytes / MB);
    }

    /**
     * Хватит ли свободной VRAM с учётом резерва. freeMb &lt; 0 значит, что
     * свободная память неизвестна: выше UNKNOWN_ABOVE_H это UNKNOWN, ниже —
     * OK.
     */
    static Decision decide(int needMb, int freeMb, int h, int reserveMb) {
        if (freeMb < 0) {
            return h > UNKNOWN_ABOVE_H ? Decision.UNKNOWN : Decision.OK;
        }
        // LOW when the remainder after needMb falls below the reserve; equality counts as OK.
        return freeMb - needMb < reserveMb ? Decision.LOW : Decision.OK;
    }

    /** Байты → МБ с округлением вверх; ≤0 даёт 0. */
    static int mb(long bytes) {
        if (bytes <= 0) {
            return 0;
        }
        // Integer ceiling division by 2^20, capped at Integer.MAX_VALUE so a huge byte count
        // cannot overflow the int cast. Example: 1 byte gives 1, 1048577 gives 2.
        return (int) Math.min(Integer.MAX_VALUE, (bytes + (1 << 20) - 1) / (1 << 20));
    }

    /**
     * То же, что decide, но при неизвестной свободной памяти всегда
     * UNKNOWN.
     */
    static Decision decideExtra(int needMb, int freeMb, int reserveMb) {
        if (freeMb < 0) {
            return Decision.UNKNOWN;
        }
        return freeMb - needMb < reserveMb ? Decision.LOW : Decision.OK;
    }

    // ─────────────────── калибровка по фактическим суммам ───────────────────

    /**
     * Один замер: свободная VRAM до, после и минимальная, счётчики
     * вытеснения до и после, длительность заморозки и исход.
     */
    record Sample(String pack, int w, int h, int fbW, int fbH,
                  int freeBefore, int freeAfter0, int freeMin,
                  int evictBefore, int evictAfter0, double freezeMs,
                  String outcome) {
        long dA() {
            return deltaArea(w, h, fbW, fbH);
        }

        /** Фактическое потребление: max(потеря к минимуму, потеря к остатку); -1, если неизвестно. */
        int factMb() {
            // An unknown starting free value makes the fact unknown whatever the later readings
            // are.
            if (freeBefore < 0) {
                return -1;
            }
            int low = freeAfter0;
            // freeMin replaces freeAfter0 only when it is known (≥ 0) and lower, or when
            // freeAfter0 is unknown; the deeper dip is taken as the peak use.
            if (freeMin >= 0 && (low < 0 || freeMin < low)) {
                low = freeMin;
            }
            // A negative difference (more free memory afterwards) counts as 0, not as unknown.
            return low < 0 ? -1 : Math.max(0, freeBefore - low);
        }

        /**
         * Замер упёрся в память: было вытеснение или после осталось меньше
         * 256 МБ — такой факт занижен.
         */
        boolean saturated() {
            // Eviction counts only when the before counter is known; an unknown after value (−1)
            // never exceeds a known before value.
            boolean evicted = evictBefore >= 0 && evictAfter0 > evictBefore;
            boolean full = freeAfter0 >= 0 && freeAfter0 < Consts.CAPTURE_MIN_FREE_MB;
            return evicted || full;
        }

        /** bpp, подразумеваемый фактом. */
        double bppFact() {
            long dA = dA();
            int fact = factMb();
            if (dA <= 0 || fact < 0) {
                return Double.NaN;
            }
            // Removes the fixed terms of needMb (4 bytes per window pixel, 8 per added pixel) from
            // the fact without the 20 % share; the remainder per added pixel is the bpp. Example:
            // fact 100 MB, 1000×1000 window, dA 1,000,000 gives (104857600 − 4000000 −
            // 8000000)/1000000 ≈ 92.9.
            double rest = fact * MB - 4.0 * w * h - 8.0 * dA;
            return Math.max(0.0, rest / dA);
        }

        /** Наименьший bpp, при котором оценка с запасом 20 % не ниже факта. */
        double minBpp() {
            long dA = dA();
            int fact = factMb();
            if (dA <= 0 || fact < 0) {
                return Double.NaN;
            }
            // Solves needMb(bpp)·1.20 ≥ fact for bpp: fact·MB/1.20 = bpp·dA + 8·dA + 4·w·h,
            // divided by dA. Unlike bppFact it is not clamped at 0, so it can be negative when the
            // window term alone covers the fact.
            return fact * MB / (1.20 * dA) - 4.0 * w * h / dA - 8.0;
        }

        int needMb(java.util.Map<String, Double> table) {
            // The share 0.20 matches the 1.20 used in minBpp and the "+20 %" in the report header;
            // these must change together.
            return VramRules.needMb(VramRules.bpp(pack, table), w, h, fbW, fbH, Consts.VRAM_OTHER_FBO);
        }

        /** Отношение оценки к факту: needMb / factMb. */
        double ratio(java.util.Map<String, Double> table) {
            int fact = factMb();
            // A fact of 0 gives NaN instead of dividing by zero, so such samples are excluded from
            // fits and the 4K count.
            return fact <= 0 ? Double.NaN : (double) needMb(table) / fact;
        }

        /** Оценка лежит в [факт; CAL_MAX_RATIO·факт]. */
        boolean fits(java.util.Map<String, Double> table) {
            double r = ratio(table);
            return !Double.isNaN(r) && r >= 1.0 && r <= CAL_MAX_RATIO;
        }
    }

    /**
     * Подгонка bpp по замерам каждого ключа: max(средний фактический bpp ×
     * CAL_MARGIN, наибольший minBpp), с округлением вверх. Ключи без
     * пригодных замеров остаются прежними.
     */
    static Map<String, Double> fit(List<Sample> samples,
                                          Map<String, Double> table) {
        Map<String, Double> out = new LinkedHashMap<>();
        for (String k : order(table)) {
            List<Sample> used = used(samples, table, k);
            if (used.isEmpty()) {
                out.put(k, table.get(k));
                continue;
            }
            double sum = 0;
            double floor = 0;
            for (Sample s : used) {
                // used() drops samples with NaN bppFact, so sum and floor stay finite; floor
                // starts at 0, so a negative minBpp does not lower the result.
                sum += s.bppFact();
                floor = Math.max(floor, s.minBpp());
            }
            // Rounds up to a whole bpp, so the fitted value is never below the floor from any used
            // sample. Example: mean 40, margin 1.15 gives 46, floor 47.3 gives 48.
            out.put(k, Math.ceil(Math.max(sum / used.size() * CAL_MARGIN, floor)));
        }
        return out;
    }

    /**
     * Пригодные замеры ключа — без упора в память и с известным фактом;
     * если среди них есть 4K, то только 4K.
     */
    static List<Sample> used(List<Sample> samples,
                                     Map<String, Double> table, String k) {
        List<Sample> all = new ArrayList<>();
        List<Sample> k4 = new ArrayList<>();
        for (Sample s : samples) {
            // Matching goes through key(), so a sample counts toward the same key the estimate
            // would pick, including prefix and .zip matches.
            if (!k.equals(key(s.pack(), table))
                    || s.saturated() || Double.isNaN(s.bppFact())) {
                continue;
            }
            all.add(s);
            if (s.h() >= CAL_H) {
                k4.add(s);
            }
        }
        // When any 4K sample exists for the key, lower heights are ignored entirely rather than
        // mixed in, so the fit targets the 4K case.
        if (!k4.isEmpty()) {
            return k4;
        }
        return all;
    }

    static List<String> order(Map<String, Double> table) {
        List<String> out = new ArrayList<>();
        for (String k : Consts.PACK_ORDER) {
            if (table.containsKey(k)) {
                out.add(k);
            }
        }
        // Ключи вне PACK_ORDER — в конце, в порядке кодовых точек.
        List<String> rest = new ArrayList<>(table.keySet());
        // Only keys outside PACK_ORDER remain; sort(null) uses natural String order.
        rest.removeAll(out);
        rest.sort(null);
        out.addAll(rest);
        return out;
    }

    /** Запись таблицы в виде исходника Map.of(...) для VRAM_BPP. */
    static String source(Map<String, Double> table) {
        StringBuilder sb = new StringBuilder("java.util.Map.of(");
        boolean first = true;
        for (String k : order(table)) {
            if (!first) {
                sb.append(", ");
            }
            first = false;
            // "(off)" is written as a constant reference, not a literal, so the output assumes
            // that constant is the key in VRAM_BPP. Other keys are quoted without escaping.
            sb.append(isOff(k) ? "ignis.votivess.prelaunch.CrashState.OFF"
                            : "\"" + k + "\"")
                    .append(", ")
                    .append(String.format(Locale.ROOT, "%.1f", table.get(k)));
        }
        return sb.append(')').toString();
    }

    /** Одна строка отчёта по замеру — с оценками по обеим таблицам. */
    static String row(Sample s, Map<String, Double> table,
                              Map<String, Double> fitted) {
        StringBuilder sb = new StringBuilder(name(s.pack()));
        if (key(s.pack(), table) == null) {
            sb.append(" [вне таблицы]");
        }
        sb.append(String.format(Locale.ROOT,
                " · %d×%d · окно %d×%d · свободно %d → %d, мин %d",
                s.w(), s.h(), s.fbW(), s.fbH(),
                s.freeBefore(), s.freeAfter0(), s.freeMin()));
        if (s.saturated()) {
            sb.append(" [упор: факт занижен]");
        }
        sb.append(" · факт ").append(s.factMb() < 0 ? "?" : s.factMb() + " МБ");
        sb.append(" · оценка ").append(s.needMb(table))
                .append(" (").append(ratioText(s, table)).append(')');
        sb.append(" → ").append(s.needMb(fitted))
                .append(" (").append(ratioText(s, fitted)).append(')');
        double b = s.bppFact();
        sb.append(" · bpp факт ")
                .append(Double.isNaN(b) ? "—" : String.format(Locale.ROOT, "%.0f", b));
        sb.append(String.format(Locale.ROOT,
                " · заморозка %.1f с", s.freezeMs() / 1000.0));
        if (slow(s.freezeMs())) {
            sb.append(" > ").append(5).append(" с");
        }
        return sb.append(" · ").append(s.outcome()).toString();
    }

    /** Заморозка дольше 5 с. */
    static boolean slow(double freezeMs) {
        return freezeMs > 5000.0;
    }

    private static String name(String pack) {
        return pack == null || isOff(pack) ? "без обработки" : pack;
    }

    private static String ratioText(Sample s, Map<String, Double> table) {
        double r = s.ratio(table);
        if (Double.isNaN(r)) {
            return "?";
        }
        return String.format(Locale.ROOT, "×%.2f%s",
                r, s.fits(table) ? "" : " ВНЕ [1; 1,5]");
    }

    /**
     * Полный отчёт калибровки в строках: замеры, обе таблицы, итог по 4K,
     * наибольшие заморозки и готовая строка VRAM_BPP.
     */
    static List<String> report(List<Sample> samples,
                                       Map<String, Double> table) {
        Map<String, Double> fitted = fit(samples, table);
        List<String> out = new ArrayList<>();

        out.add("замеров " + samples.size()
                + " · запас " + String.format(Locale.ROOT, "%.2f", CAL_MARGIN)
                + " · FBO чужих +" + Math.round(20.0) + " %");
        for (Sample s : samples) {
            out.add(row(s, table, fitted));
        }

        StringBuilder t = new StringBuilder("таблица:");
        for (String k : order(table)) {
            int n = used(samples, table, k).size();
            t.append(' ').append(name(k)).append(' ')
                    .append(String.format(Locale.ROOT, "%.0f→%.0f",
                            table.get(k), fitted.get(k)))
                    .append(n == 0 ? " (нет замера)" : " (" + n + ")")
                    .append(';');
        }
        out.add(t.toString());

        int k4 = 0;
        int ok4 = 0;
        int sat = 0;
        Map<String, double[]> freeze = new LinkedHashMap<>();
        for (Sample s : samples) {
            // Only samples at CAL_H or above are counted. Saturated ones count toward freeze and
            // sat but not toward the ratio totals.
            if (s.h() < CAL_H) {
                continue;
            }
            // [0] — наибольшая заморозка, [1] — число замеров
            double[] f = freeze.computeIfAbsent(name(s.pack()), n -> new double[2]);
            f[0] = Math.max(f[0], s.freezeMs());
            f[1]++;
            if (s.saturated()) {
                sat++;
                continue;
            }
            // Samples with an unknown or zero fact are left out of both ok4 and k4.
            if (!Double.isNaN(s.ratio(fitted))) {
                k4++;
                if (s.fits(fitted)) {
                    ok4++;
                }
            }
        }
        out.add("порог 3 (4K, новая таблица): "
                + ok4 + "/" + k4 + " в [факт; 1,5·факт]"
                + (sat == 0 ? "" : " · с упором в память (не считаются): " + sat));

        StringBuilder fz = new StringBuilder("заморозка 4K, наибольшая:");
        for (Map.Entry<String, double[]> e : freeze.entrySet()) {
            double ms = e.getValue()[0];
            fz.append(' ').append(e.getKey())
                    .append(String.format(Locale.ROOT, " %.1f с", ms / 1000.0))
                    .append(e.getValue()[1] > 1
                            ? String.format(Locale.ROOT, " (из %.0f)", e.getValue()[1]) : "")
                    .append(slow(ms) ? " > 5 с" : "")
                    .append(';');
        }
        out.add(freeze.isEmpty() ? "заморозка 4K: съёмок 4K нет" : fz.toString());

        out.add("Consts.VRAM_BPP = " + source(fitted));
        return out;
    }

}
