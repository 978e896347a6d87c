package ignis.votivess.frame;

import java.util.List;

import net.minecraft.class_2583;
import net.minecraft.class_327;
import net.minecraft.class_5225;
import net.minecraft.class_5348;

/**
 * Измерение текста кадра: ширина, перенос строк и ширина отдельных символов.
 */
public final class GlyphMetrics {

	private final class_5225 handler;

	private GlyphMetrics(class_5225 handler) {
		this.handler = handler;
	}

	/** Метрики от живого рендерера шрифта. */
	public static GlyphMetrics of(class_327 renderer) {
		return new GlyphMetrics(renderer.method_27527());
	}

	/** Метрики по заданной таблице ширин символов. */
	public static GlyphMetrics of(class_5225.class_5231 widths) {
		// Builds a standalone handler from a width table, without a live font renderer.
		return new GlyphMetrics(new class_5225(widths));
	}

	public class_5225 handler() {
		return handler;
	}

	/** Ширина текста без переноса. */
	public float width(class_5348 text) {
		return handler.method_27488(text);
	}

	/** Разбивает текст на строки не шире {@code maxWidth}. */
	public List<class_5348> wrap(class_5348 text, int maxWidth) {
		// field_24360 is passed as the base style for the wrapped pieces. Runs keep their own
		// styles on top of it.
		return handler.method_27495(text, maxWidth, class_2583.field_24360);
	}

	/** Ширина одного символа; для '§' и половинок суррогатных пар — 0. */
	public float advance(int codePoint, boolean bold) {
		// Either measuring as zero keeps the width of a lone surrogate or stray '§' out of the
		// total.
		if (codePoint == '§' || (codePoint >= Character.MIN_SURROGATE && codePoint <= Character.MAX_SURROGATE)) return 0f; // § и половинки суррогатных пар
		return handler.method_27488(class_5348.method_29431(Character.toString(codePoint),
			bold ? class_2583.field_24360.method_10982(true) : class_2583.field_24360));
	}
}
