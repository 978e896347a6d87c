package ignis.votivess.frame;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import ignis.votivess.core.SsThreads;
import ignis.votivess.logs.FormatBook;
import ignis.votivess.logs.LogLine;
import ignis.votivess.model.ProjectLog;
import ignis.votivess.model.ProjectState;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Pattern;

import net.minecraft.class_124;
import net.minecraft.class_2583;
import net.minecraft.class_310;
import net.minecraft.class_5251;
import net.minecraft.class_5348;

/**
 * Текст кадра: строки лога в стилизованном виде для вёрстки и плашек.
 */
public final class FrameText {

	private FrameText() {}

	/** Строка кадра целиком: стили, чистый текст, текст для отрисовки и обводка. */
	public record FrameLine(String ref, String ch, String name, Boolean tryOk, boolean custom,
	                        FormatBook.Styled styled, String plain, class_5348 text, boolean outline) {
		public FrameLine withOutline(boolean o) {
			// Returns the same instance when the flag is unchanged, so callers can compare by
			// reference and skip a copy.
			return o == outline ? this : new FrameLine(ref, ch, name, tryOk, custom, styled, plain, text, o);
		}
	}

	/**
	 * Поднять {@link ProjectLog.RpLine} в {@link FrameLine}: оригинальная строка разбирается через
	 * {@link FormatBook#frame}, правленая собирается через {@link FormatBook#compose}.
	 *
	 * @return разложение или {@code null}, если показать нечего.
	 */
	public static FrameLine of(ProjectLog.RpLine line, FormatBook book) {
		if (line == null) return null;
		LogLine src = line.source();
		// Строка берётся из лога, если она не своя и не правлена, либо если её канал
		// (или канал исходной строки) фиксированный.
		boolean fromLog = !line.custom()
				&& (!line.edited() || fixedChannel(line.ch()) || (src != null && fixedChannel(src.ch())));
		FormatBook.Styled s;
		if (fromLog) {
			// The log path has no text of its own, so a missing source means nothing to show.
			if (src == null) return null;
			s = FormatBook.frame(book, src.text(), src.legacy(), src.ch(), src.meta());
		} else {
			// Мета источника используется, только если канал совпадает.
			JsonObject m = src != null && Objects.equals(src.ch(), line.ch()) ? src.meta() : null;
			String var = str(m, "var");
			String name = line.name();
			JsonObject ph = m != null && m.get("ph") instanceof JsonObject o ? o : null;
			String lang = str(ph, "votivelanguage_language");
			// Языковая метка приклеивается к имени, если оно совпадает с ph/orpdesc_name.
			if (name != null && lang != null && !lang.isBlank() && name.equals(str(ph, "orpdesc_name")))
				name = name + lang;
			// The tg name is looked up only when the top-level ph carries orpdesc_name.
			String tgName = ph != null && str(ph, "orpdesc_name") != null ? tgName(m) : null;
			s = FormatBook.compose(book, line.ch(), var, name, tgName, line.text(), line.tryOk());
		}
		// This is captured before the do-name is cut, so a name that appears only inside ((name))
		// still counts as present on line 78.
		String signed = s.plain(); // текст ещё с do-ником — по нему проверяется имя.
		// The channel is taken from whichever side produced the text: the source for log lines,
		// the line for composed ones.
		if (doChannel(fromLog ? src.ch() : line.ch()))
			s = dropDoName(s);
		class_5348 text = visitable(s);
		String plain = text.getString();
		// Text that is blank after cleaning yields null, and both lines() and specs() then skip
		// the entry.
		if (plain.isBlank()) return null;
		// Имя остаётся, только если оно встречается в подписанном тексте.
		String name = blankToNull(line.name());
		if (name != null && !signed.contains(name)) name = null;
		return new FrameLine(line.ref(), line.ch(), name, line.tryOk(), line.custom(),
				s, plain, text, false);
	}

	/** Собирает из runs текст для отрисовки; пустые runs пропускаются. */
	public static class_5348 visitable(FormatBook.Styled s) {
		List<class_5348> parts = new ArrayList<>(s.runs().size());
		for (FormatBook.Run r : s.runs()) {
			String t = clean(r.text());
			if (t.isEmpty()) continue;
			parts.add(class_5348.method_29431(t, style(r, s.formatted())));
		}
		// With no non-empty runs, the shared empty constant is returned instead of an empty
		// composite.
		return parts.isEmpty() ? class_5348.field_25310 : class_5348.method_29432(parts);
	}

	/** Стиль одного run: код цвета, RGB или цвет по умолчанию, плюс флаги начертания. */
	static class_2583 style(FormatBook.Run r, boolean formatted) {
		class_2583 st = class_2583.field_24360;
		// Unformatted text gets one fixed colour for every run, ignoring code and rgb. Only the
		// flag bits below still apply.
		if (!formatted) st = st.method_27703(class_5251.method_27717(0xE8E2D8));
		else if (r.code() != 0) {
			class_124 f = class_124.method_544(r.code());
			// A code that doesn't resolve, or fails the method_543 check, falls back to
			// field_1068, as do runs with neither code nor rgb.
			st = st.method_10977(f != null && f.method_543() ? f : class_124.field_1068);
		} else if (r.rgb() >= 0) st = st.method_27703(class_5251.method_27717(r.rgb()));
		else st = st.method_10977(class_124.field_1068);
		// Each flag bit sets one style independently. For example, flags = 5 sets the first and
		// third.
		if ((r.flags() & 1) != 0) st = st.method_10982(true);
		if ((r.flags() & 2) != 0) st = st.method_10978(true);
		if ((r.flags() & 4) != 0) st = st.method_30938(true);
		if ((r.flags() & 8) != 0) st = st.method_36140(true);
		return st;
	}

	/** Убирает символы '§' и '\r'; {@code null} даёт пустую строку. */
	static String clean(String t) {
		if (t == null || t.isEmpty()) return "";
		// Fast path: input without '§' or '\r' is returned as the same string.
		if (t.indexOf('§') < 0 && t.indexOf('\r') < 0) return t;
		StringBuilder b = new StringBuilder(t.length());
		for (int i = 0; i < t.length(); i++) {
			char c = t.charAt(i);
			if (c == '§' || c == '\r') continue;
			b.append(c);
		}
		return b.toString();
	}

	private static String blankToNull(String s) {
		return s == null || s.isBlank() ? null : s;
	}

	/** Каналы, в которых в текст вставляется do-ник {@code ((<имя>))}. */
	private static boolean doChannel(String ch) {
		return "do".equals(ch) || "dos".equals(ch) || "ado".equals(ch) || "dolow".equals(ch);
	}

	/** Что может идти после do-ника: только группы в квадратных или круглых скобках и пробелы. */
	private static final Pattern DO_AFTER = Pattern
			.compile("(?:\\s*[\\[(][^\\[\\]()]*[\\])])*\\s*");

	/**
	 * Вырезает из строки последнюю do-вставку {@code ((<имя>))} вместе с пробелами перед ней.
	 * В форматированном тексте вставка вырезается, только если обе её границы чёрного цвета.
	 */
	static FormatBook.Styled dropDoName(FormatBook.Styled s) {
		String p = s.plain();
		// Closers are scanned from the end backwards. A "continue" retries with the previous "))".
		for (int close = p.lastIndexOf("))"); close >= 0; close = p.lastIndexOf("))", close - 1)) {
			int open = p.lastIndexOf("((", close - 1);
			// With no "((" before this closer, no earlier closer can have one either.
			if (open < 0) return s;
			// This skips an opener overlapping the closer. In "(()", the "((" starts at close-1.
			if (open + 2 > close) continue;
			String inner = p.substring(open + 2, close);
			if (inner.indexOf('(') >= 0 || inner.indexOf(')') >= 0) continue;
			// Only the last well-formed insertion is considered. If anything other than bracket
			// groups and spaces follows it, the text is left as is rather than trying an earlier
			// one.
			if (!DO_AFTER.matcher(p.substring(close + 2)).matches()) return s;
			// The checks cover the first '(' at open and the last ')' at close+1.
			if (s.formatted() && (!black(s.runs(), open) || !black(s.runs(), close + 1))) continue;
			int from = open;
			while (from > 0 && Character.isWhitespace(p.charAt(from - 1))) from--;
			return new FormatBook.Styled(cut(s.runs(), from, close + 2), s.formatted());
		}
		return s;
	}

	/** Чёрный ли символ с индексом {@code i}. */
	private static boolean black(List<FormatBook.Run> runs, int i) {
		int at = 0;
		for (FormatBook.Run r : runs) {
			at += r.text().length();
			if (i < at)
				return r.code() == '0' || r.code() == 0 && r.rgb() >= 0 && FormatBook.nearBlack(r.rgb());
		}
		// An index past the end is not black, so the insertion is kept.
		return false;
	}

	/** Вырезает диапазон {@code [from, to)} из runs, сохраняя стили остальных символов. */
	private static List<FormatBook.Run> cut(List<FormatBook.Run> runs, int from, int to) {
		List<FormatBook.Run> out = new ArrayList<>(runs.size());
		int at = 0;
		for (FormatBook.Run r : runs) {
			String t = r.text();
			// The global range is clamped to this run. With at=5, a 4-char run and [6,8), local
			// [1,3) is cut.
			int start = Math.max(from - at, 0), end = Math.min(to - at, t.length());
			at += t.length();
			// Runs entirely outside the range are kept as the same object.
			if (start >= end) { out.add(r); continue; }
			String keep = t.substring(0, start) + t.substring(end);
			// Runs emptied by the cut are dropped, not kept as zero-length.
			if (!keep.isEmpty()) out.add(new FormatBook.Run(keep, r.code(), r.rgb(), r.flags()));
		}
		return out;
	}

	/** Каналы, строки которых всегда берутся из лога как есть. */
	private static boolean fixedChannel(String ch) {
		return "roll".equals(ch) || "rite".equals(ch);
	}

	/** Имя из tg/ph/orpdesc_name. */
	private static String tgName(JsonObject m) {
		if (m == null || !(m.get("tg") instanceof JsonObject tg)) return null;
		if (!(tg.get("ph") instanceof JsonObject ph)) return null;
		return str(ph, "orpdesc_name");
	}

	private static String str(JsonObject o, String key) {
		if (o == null) return null;
		JsonElement e = o.get(key);
		return e != null && e.isJsonPrimitive() ? e.getAsString() : null;
	}

	/**
	 * Written on the io thread by loadBook and read from other threads, so volatile.
	 */
	private static volatile FormatBook book;

	public static FormatBook cachedBook() { return book; }

	/** Загружает книгу форматов в фоне, затем выполняет {@code onMain} в главном потоке. */
	public static void preloadBook(Runnable onMain) {
		SsThreads.run(SsThreads.io(), "книга форматов кадра", () -> {
			loadBook();
			if (onMain != null)
				class_310.method_1551().method_18858(onMain);
		});
	}

	/** Загружает книгу форматов; при неудаче возвращает ранее закэшированную. */
	static FormatBook loadBook() {
		FormatBook loaded = FormatBook.load(null);
		if (loaded != null) book = loaded;
		// A failed load leaves the cache untouched. It returns null only if nothing was ever
		// loaded.
		return loaded != null ? loaded : book;
	}

	/** Плашка и обводка строки. */
	record Look(int plate, boolean outline) {}

	static Look look(ProjectState.Group g, ProjectState.Line l) {
		return new Look(g.plateOf(l), g.outlineOf(l));
	}

	/** {@link #of} для всех строк всех групп текста. */
	public static List<FrameLine> lines(ProjectState.Text text, Map<String, ProjectLog.RpLine> lines, FormatBook book) {
		List<FrameLine> out = new ArrayList<>();
		for (ProjectState.Group g : text.groups())
			for (ProjectState.Line l : g.lines()) {
				FrameLine f = of(lines.get(l.ref()), book);
				// Only the outline from the group's look is applied; the plate is not used here.
				if (f != null) out.add(f.withOutline(look(g, l).outline()));
			}
		return out;
	}

	/** Описания групп для вёрстки; строки, которые нечего показать, пропускаются. */
	public static List<TextLayout.GroupSpec> specs(ProjectState.Text text, Map<String, ProjectLog.RpLine> lines,
			FormatBook book) {
		List<TextLayout.GroupSpec> out = new ArrayList<>(text.groups().size());
		for (ProjectState.Group g : text.groups()) {
			List<TextLayout.LineSpec> ls = new ArrayList<>(g.lines().size());
			for (ProjectState.Line l : g.lines()) {
				FrameLine f = of(lines.get(l.ref()), book);
				if (f == null) continue;
				Look look = look(g, l);
				ls.add(new TextLayout.LineSpec(l.ref(), g.sizeOf(l), look.plate(), f.text(), look.outline(),
						l.plate() >= 0));
			}
			// A group is emitted even when all of its lines were skipped, with an empty,
			// unmodifiable line list.
			out.add(new TextLayout.GroupSpec(g.id(), g.x(), g.y(), TextLayout.Align.of(g.align()), g.width(),
				List.copyOf(ls), g.plate(), g.size()));
		}
		return out;
	}
}
