package ignis.votivess.ui.transition;

import com.mojang.blaze3d.systems.RenderSystem;

import ignis.votivess.compat.menu.MenuProbe;
import ignis.votivess.gallery.ThumbCache;
import ignis.votivess.ui.Icons;
import ignis.votivess.ui.DaldelinTokens;
import ignis.votivess.ui.VssLayout;
import ignis.votivess.ui.VssScreen;
import ignis.votivess.ui.widgets.PlateButton;
import ignis.votivess.ui.widgets.VssDraw;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_156;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_437;

import org.lwjgl.glfw.GLFW;

/**
 * Transition chrome: loading, cancellation and error states.
 * <p>
 * Two modes share one screen: {@link Mode#FULL} draws an opaque backdrop
 * with the thumbnail, title, date line, progress bar and stage text;
 * {@link Mode#FRAME} draws a compact strip (spinner, title, wrapped
 * message) inside a frame rectangle over the last captured frame.
 * <p>
 * In the error state the stage line is replaced by the error text with
 * "Повторить" and "В галерею"; when the image is missing, "Убрать из
 * галереи" takes the place of the retry button.
 * <p>
 * All geometry is in U.
 */
public final class TransitionScreen extends class_437 implements VssScreen {
	static final String TOO_SMALL = "Разверни окно: мастерской нужно не меньше 600×320";

	private static final int THUMB_TEX_W = 320;
	private static final int THUMB_TEX_H = 180;
	private static final int CORNER = 10;
	private static final int CORNER_T = 2;
	private static final float THUMB_BRIGHT = 0.6f;
	private static final int GLINT_W = 40;
	private static final long GLINT_MS = 1400L;
	private static final int GAP = 12;
	private static final float COLUS_U = 9f;
	private static final int SPINNER = 16;
	private static final int CROSS = 12;
	private static final int FRAME_PAD = 8;

	public enum Mode { FULL, FRAME }

	/** The handlers behind the buttons and keys. */
	public interface Actions {
		void cancel();
		void retry();
		void toGallery();
		void forget();
	}

	private final Actions actions;

	/**
	 * The creation time is the reference for seconds(), so it is taken once, when the screen is
	 * built.
	 */
	private final long startNanos = System.nanoTime();

	/** Thumbnail source: gallery sid and index, resolved through ThumbCache. */
	private String thumbSid;
	private int thumbN = -1;
	private String title;
	private String dateLine;
	private String stage = "";
	/** Fill ratio 0..1; a negative one means indeterminate. */
	private float progress;
	/** Whether the cancel link is offered. */
	private boolean cancelable;
	private String error;
	private boolean missing;
	/** FRAME-mode rectangle (x,y,w,h in U); null → the whole screen. */
	private int[] frameRect;

	private Mode mode = Mode.FULL;

	private long renders;

	private final TextButton cancelButton;
	private final PlateButton retryButton;
	private final TextButton forgetButton;
	private final TextButton galleryButton;

	public TransitionScreen(Actions actions) {
		super(class_2561.method_43470("DaldelinSS"));
		this.actions = actions;
		cancelButton = new TextButton(TextButton.Kind.K1, "ОТМЕНА", actions::cancel);
		retryButton = new PlateButton(DaldelinTokens.serif("Повторить"), actions::retry);
		forgetButton = new TextButton(TextButton.Kind.K2_DANGER, "Убрать из галереи", actions::forget);
		galleryButton = new TextButton(TextButton.Kind.K2, "В галерею", actions::toGallery);
	}

	/** The handlers the buttons and keys call. */
	public Actions actions() { return actions; }

	/** Which chrome layer to draw; null falls back to FULL. */
	public void setMode(Mode mode) { this.mode = mode == null ? Mode.FULL : mode; }

	public Mode mode() { return mode; }

	/** The thumbnail reference (gallery sid and index). */
	public void setThumb(String sid, int n) { this.thumbSid = sid; this.thumbN = n; }

	public void setTitle(String title) { this.title = title; }

	public void setDateLine(String line) { this.dateLine = line; }

	public void setStage(String stage, float progress) {
		this.stage = stage != null ? stage : "";
		this.progress = progress;
	}

	public void setCancelable(boolean cancelable) { this.cancelable = cancelable; }

	/** Turn the chrome into the error state. */
	public void setError(String error, boolean missing) {
		this.error = error;
		this.missing = missing;
	}

	/** Leave the error state. */
	public void clearError() {
		this.error = null;
		this.missing = false;
	}

	public String error() { return error; }

	/** FRAME rect (x,y,w,h U); null or too short places the strip on the
	 * whole screen. */
	public void setFrameRect(int[] rectU) {
		// The array is copied, so later changes by the caller do not move the panel; entries past
		// the fourth are ignored.
		this.frameRect = rectU != null && rectU.length >= 4 ? rectU.clone() : null;
	}

	/** How many frames this screen has rendered. */
	public long renders() { return renders; }

	/** Seconds since this screen was created. */
	public double seconds() {
		return (System.nanoTime() - startNanos) / 1e9;
	}

	// ------------------------------------------------------- last-frame op

	/** Snapshot the current frame for FRAME mode; true on success. */
	public static boolean grabLastFrame() { return LastFrame.grab(); }

	/** Drop the held snapshot. */
	public static void releaseLastFrame() { LastFrame.release(); }

	// -- geometry is built by the pure TransitionLayout --

	private TransitionLayout placeFull(class_327 font, int w, int h) {
		TransitionLayout l = TransitionLayout.of(w, h);
		int bw = cancelButton.measure(font);
		cancelButton.place(font, l.cx() - bw / 2, l.cancelY());
		if (error != null) layoutErrorButtons(font, l.cx(), l.errY());
		return l;
	}

	/** FRAME strip: centred on frameRect, or on the whole screen if no
	 * rect is given. Returns {fx, fy, fw, fh, spinnerY, titleY, lineY,
	 * buttonY} and lays the error buttons out. */
	private int[] placeFrame(class_327 font, int w, int h) {
		int fx = 0, fy = 0, fw = w, fh = h;
		if (frameRect != null) { fx = frameRect[0]; fy = frameRect[1]; fw = frameRect[2]; fh = frameRect[3]; }
		int cx = fx + fw / 2;
		int cy = fy + fh / 2;
		// With a title the spinner is lifted 24 U above the centre, without one only 8 U, which
		// keeps the whole strip roughly centred either way.
		int spinnerY = cy - (title != null ? 24 : 8);
		int y = spinnerY + SPINNER + 6;
		int titleY = y; if (title != null) y += 12;
		int lineY = y;
		int lines = frameLines(font, fw).size();
		// At least one line's height is always reserved, so the buttons keep their place even when
		// the message is empty.
		int buttonsY = y + Math.max(1, lines) * 10 + 6;
		if (error != null) layoutErrorButtons(font, cx, buttonsY);
		return new int[] { fx, fy, fw, fh, spinnerY, titleY, lineY, buttonsY };
	}

	/** The message in the compact strip wraps inside the frame. */
	private List<String> frameLines(class_327 font, int frameW) {
		String line = error != null ? error : stage;
		// The wrap width never drops below 40 U, so a very narrow frame still gets a line or two
		// of words.
		return wrap(font, line, Math.max(40, frameW - 2 * FRAME_PAD));
	}

	/** Greedy word-wrap by measured width, breaking only at spaces. */
	static List<String> wrap(class_327 font, String text, int maxW) {
		List<String> out = new ArrayList<>();
		if (text == null || text.isEmpty()) return out;
		StringBuilder cur = new StringBuilder();
		// Splitting only at spaces means a single word wider than maxW stays whole on its own line
		// and can overflow.
		for (String word : text.split(" ")) {
			String next = cur.length() == 0 ? word : cur + " " + word;
			// The first word of a line is always accepted, whatever its width; the overflow test
			// only applies once the line is non-empty.
			if (cur.length() > 0 && font.method_1727(next) > maxW) {
				out.add(cur.toString());
				cur.setLength(0);
				cur.append(word);
			} else {
				cur.setLength(0);
				cur.append(next);
			}
		}
		if (cur.length() > 0) out.add(cur.toString());
		return out;
	}

	// -------------------------------------------------------------- render

	@Override
	public void method_25420(class_332 ctx, int mouseX, int mouseY, float delta) {
		// no default backdrop: each mode paints its own
	}

	@Override
	public void method_25394(class_332 ctx, int mouseX, int mouseY, float delta) {
		renders++;
		// cursor → U, the same space the clicks use
		int mx = VssLayout.toU(mouseX);
		int my = VssLayout.toU(mouseY);
		if (mode == Mode.FRAME) {
			renderFrameMode(ctx, mx, my);
		} else {
			renderFullMode(ctx, mx, my);
		}
	}

	/** FULL: opaque chrome with the thumbnail in the middle. */
	private void renderFullMode(class_332 ctx, int mx, int my) {
		// The backdrop is filled in screen pixels before the push, so it covers the whole window
		// whatever the U scale is.
		ctx.method_25294(0, 0, field_22789, field_22790, 0xFF0A0705);
		int w = VssLayout.width(), h = VssLayout.height();
		VssLayout.push(ctx);                                /// U from here
		if (!VssLayout.usable()) {                          /// window too small: ask to enlarge it
			int pw = VssDraw.plateWidth(field_22793, TOO_SMALL);
			VssDraw.errorPlate(ctx, field_22793, TOO_SMALL,
					(w - pw) / 2, (h - VssDraw.plateHeight()) / 2, 1.0f);
			// Every early return must pop the pushed transform, or the matrix stack would stay
			// unbalanced for the next draw.
			VssLayout.pop(ctx);
			return;
		}
		TransitionLayout l = placeFull(field_22793, w, h);
		int cx = l.cx();

		drawThumb(ctx, l.thumbX(), l.thumbY(), l.thumbW(), l.thumbH());

		// corner marks around the thumbnail
		drawCorners(ctx, l.thumbX(), l.thumbY(), l.thumbW(), l.thumbH());
		if (error != null) Icons.draw(ctx, Icons.CROSS_BIG, cx - CROSS / 2, l.thumbY() + (l.thumbH() - CROSS) / 2, DaldelinTokens.DANGER);

		if (title != null)
			DaldelinTokens.drawCentered(ctx, field_22793, colusTitle(), cx, l.titleY(),
					DaldelinTokens.colusScale(COLUS_U), DaldelinTokens.ACCENT);
		if (dateLine != null)
			DaldelinTokens.drawCentered(ctx, field_22793, class_2561.method_43470(dateLine), cx, l.dateY(), 1.0f, DaldelinTokens.INK2);

		if (error == null) {
			drawBar(ctx, l.barX(), l.barY());
			DaldelinTokens.drawCentered(ctx, field_22793, class_2561.method_43470(stage), cx, l.stageY(), 1.0f, DaldelinTokens.INK_OFF);
			if (cancelable) cancelButton.render(ctx, field_22793, mx, my);
		} else {
			DaldelinTokens.drawCentered(ctx, field_22793, class_2561.method_43470(error), cx, l.stageY(), 1.0f, DaldelinTokens.DANGER);
			renderErrorButtons(ctx, mx, my);
		}
		VssLayout.pop(ctx);
	}

	/** FRAME: the last captured frame (or a flat backdrop) with a
	 * near-opaque panel over the frame rectangle holding the strip. */
	private void renderFrameMode(class_332 ctx, int mx, int my) {
		if (LastFrame.valid()) {
			LastFrame.draw(ctx, 0, 0, field_22789, field_22790);
		} else {
			ctx.method_25294(0, 0, field_22789, field_22790, 0xFF0A0705); // no snapshot: flat backdrop
		}
		// The layout runs again each frame, so changes to the title, error or frame rect take
		// effect without an explicit relayout.
		int[] f = placeFrame(field_22793, VssLayout.width(), VssLayout.height());
		int cx = f[0] + f[2] / 2;
		VssLayout.push(ctx);
		ctx.method_25294(f[0], f[1], f[0] + f[2], f[1] + f[3], 0xE00A0705); // near-opaque panel under the text
		if (error == null) {
			Icons.spinner(ctx, cx - SPINNER / 2, f[4], SPINNER, DaldelinTokens.INK);
		} else {
			Icons.draw(ctx, Icons.CROSS_BIG, cx - CROSS / 2, f[4] + 2, DaldelinTokens.DANGER);
		}
		if (title != null) {
			int tw = Icons.widthWithNumero(field_22793, title);
			Icons.drawWithNumero(ctx, field_22793, title, cx - tw / 2, f[5], DaldelinTokens.INK);
		}
		int ly = f[6];
		int color = error == null ? DaldelinTokens.INK_OFF : DaldelinTokens.DANGER;
		for (String line : frameLines(field_22793, f[2])) {
			DaldelinTokens.drawCentered(ctx, field_22793, class_2561.method_43470(line), cx, ly, 1.0f, color);
			ly += 10;
		}
		if (error != null) renderErrorButtons(ctx, mx, my);
		VssLayout.pop(ctx);
	}

	/** The title, letter-spaced, in the colus face. */
	private class_2561 colusTitle() {
		return DaldelinTokens.colus(DaldelinTokens.spaced(title));
	}

	/** The dimmed thumbnail; a dark plate when no texture is available. */
	private void drawThumb(class_332 ctx, int x, int y, int w, int h) {
		class_2960 id = thumb();
		if (id == null) { ctx.method_25294(x, y, x + w, y + h, 0xFF1A1611); return; }
		// dim through the shader tint, then reset it for everything drawn after
		RenderSystem.setShaderColor(THUMB_BRIGHT, THUMB_BRIGHT, THUMB_BRIGHT, 1f);
		ctx.method_25293(id, x, y, w, h, 0f, 0f, THUMB_TEX_W, THUMB_TEX_H, THUMB_TEX_W, THUMB_TEX_H);
		RenderSystem.setShaderColor(1f, 1f, 1f, 1f);
	}

	private class_2960 thumb() {
		if (thumbSid == null || thumbN < 0) return null;
		try {
			return ThumbCache.get(thumbSid, thumbN);
		} catch (Throwable t) { thumbSid = null; return null; } /// lookup failed: stop asking, flat plate
	}

	/** Four L-shaped marks on the frame corners. */
	private static void drawCorners(class_332 ctx, int x, int y, int w, int h) {
		int c = DaldelinTokens.ACCENT;
		int t = CORNER_T, len = CORNER;
		int r = x + w, b = y + h;
		ctx.method_25294(x, y, x + len, y + t, c); ctx.method_25294(x, y, x + t, y + len, c);
		ctx.method_25294(r - len, y, r, y + t, c); ctx.method_25294(r - t, y, r, y + len, c);
		ctx.method_25294(x, b - t, x + len, b, c); ctx.method_25294(x, b - len, x + t, b, c);
		ctx.method_25294(r - len, b - t, r, b, c); ctx.method_25294(r - t, b - len, r, b, c);
	}

	/** The thin progress bar: a determinate fill, or a travelling
	 * fragment when the progress is negative. */
	private void drawBar(class_332 ctx, int x, int y) {
		int bw = TransitionLayout.BAR_W;
		ctx.method_25294(x, y, x + bw, y + TransitionLayout.BAR_H, DaldelinTokens.HAIR);
		// A negative progress selects the indeterminate sweep; values above 1 are clamped, so the
		// fill never passes the 200 U track.
		if (progress >= 0f) {
			// Example: progress 0.37 gives round(200 × 0.37) = 74 U of fill; progress 0 rounds to
			// 0, and the fill rect is then skipped.
			int fill = Math.round(bw * Math.min(1f, progress));
			if (fill > 0) ctx.method_25294(x, y, x + fill, y + TransitionLayout.BAR_H, DaldelinTokens.ACCENT);
		} else {
			// indeterminate: a 20% fragment sweeping back and forth
			long phase = class_156.method_658() % (2 * GLINT_MS);
			float t = phase < GLINT_MS
					? phase / (float) GLINT_MS
					: 2f - phase / (float) GLINT_MS;
			int gw = GLINT_W;
			// The fragment travels over bw − gw = 160 U, so its right edge never passes the track
			// end; at t = 0.5 its left edge sits 80 U in.
			int left = x + Math.round((bw - gw) * t);
			ctx.method_25294(left, y, left + gw, y + TransitionLayout.BAR_H, DaldelinTokens.ACCENT);
		}
	}

	/** The retry/gallery pair centred on the error line; a missing image
	 * gets the forget link instead of retry. */
	private void layoutErrorButtons(class_327 font, int cx, int y) {
		int galleryW = galleryButton.measure(font);
		// Links sit 6 U below the plate's top, which lines their text up with the 22 U tall retry
		// plate beside them.
		int linkY = y + 4 + 2;
		if (missing) {
			int forgetW = forgetButton.measure(font);
			// The pair is centred as a group: for a 50 U link, a 12 U gap and a 60 U link, it
			// starts 61 U left of the centre.
			int x = cx - (forgetW + GAP + galleryW) / 2;
			forgetButton.place(font, x, linkY);
			galleryButton.place(font, x + forgetW + GAP, linkY);
		} else {
			int retryW = retryButton.measureWidth(font);
			int x = cx - (retryW + GAP + galleryW) / 2;
			retryButton.setBounds(x, y, retryW, PlateButton.H);
			galleryButton.place(font, x + retryW + GAP, linkY);
		}
	}

	private void renderErrorButtons(class_332 ctx, int mx, int my) {
		if (missing) forgetButton.render(ctx, field_22793, mx, my);
		else retryButton.render(ctx, field_22793, mx, my);
		galleryButton.render(ctx, field_22793, mx, my);
	}

	// ------------------------------------------------------------------ IO

	/** Esc leaves the error state for the gallery, or cancels in FULL mode
	 * when cancelable; Enter retries. Every key is consumed. */
	@Override
	public boolean method_25404(int keyCode, int scanCode, int modifiers) {
		// Esc is always consumed; with no error it only cancels in FULL mode with cancelling
		// offered, and otherwise does nothing.
		if (keyCode == GLFW.GLFW_KEY_ESCAPE) {
			if (error != null) actions.toGallery();
			else if (mode == Mode.FULL && cancelable) actions.cancel();
			return true;
		}
		// Enter / keypad Enter activate the retry button like a click
		if (error != null && !missing && (keyCode == GLFW.GLFW_KEY_ENTER || keyCode == GLFW.GLFW_KEY_KP_ENTER)) {
			retryButton.press();
			return true;
		}
		// All other keys are swallowed as well, so nothing reaches the game or the screen behind
		// while the transition is up.
		return true;
	}

	private boolean buttonsLive() {
		// FRAME has no too-small state
		return mode == Mode.FRAME || VssLayout.usable();
	}

	@Override
	public boolean method_25402(double mouseX, double mouseY, int button) {
		// only the left button, only on the buttons; every click is consumed
		if (button != 0 || !buttonsLive()) return true;
		int mx = VssLayout.toU(mouseX), my = VssLayout.toU(mouseY);
		if (error != null) {
			// Only the buttons that are currently drawn get the click; their positions come from
			// the last layout pass.
			if (missing) forgetButton.mouseClicked(mx, my); else retryButton.mouseClicked(mx, my);
			galleryButton.mouseClicked(mx, my);
		} else if (mode == Mode.FULL && cancelable) {
			cancelButton.mouseClicked(mx, my);
		}
		return true;
	}

	@Override
	public boolean method_25406(double mouseX, double mouseY, int button) {
		// Releases use the same filter as presses, so a button never sees a release without the
		// matching press.
		if (button != 0 || !buttonsLive()) return true;
		int mx = VssLayout.toU(mouseX), my = VssLayout.toU(mouseY);
		if (error != null) {
			if (missing) forgetButton.mouseReleased(mx, my); else retryButton.mouseReleased(mx, my);
			galleryButton.mouseReleased(mx, my);
		} else if (mode == Mode.FULL && cancelable) {
			cancelButton.mouseReleased(mx, my);
		}
		return true;
	}

	/** Esc is handled in method_25404 rather than closing the screen. */
	@Override
	public boolean method_25422() { return false; }

	/** The game keeps running behind the transition. */
	public boolean method_25421() { return false; }

	/** Probe geometry: typed leaves in U. */
	record Rect(String id, String parent, int x, int y, int w, int h,
			String s, String font, int size) {}

	/** Geometry of the visible elements, from the same layout as rendering. */
	List<Rect> rects(class_327 font, int w, int h) {
		List<Rect> out = new ArrayList<>();
		if (mode == Mode.FRAME) {
			int[] f = placeFrame(font, w, h);
			int cx = f[0] + f[2] / 2;
			out.add(new Rect("frame", null, f[0], f[1], f[2], f[3], null, null, 0));
			if (error == null) {
				out.add(new Rect("frame.spinner", "frame", cx - SPINNER / 2, f[4], SPINNER, SPINNER, null, null, 0));
			} else {
				out.add(new Rect("frame.cross", "frame", cx - CROSS / 2, f[4] + 2, CROSS, CROSS, null, null, 0));
			}
			if (title != null) {
				int tw = Icons.widthWithNumero(font, title);
				out.add(new Rect("frame.title", "frame", cx - tw / 2, f[5], tw, 9, title, "vanilla", 8));
			}
			List<String> lines = frameLines(font, f[2]);
			for (int i = 0; i < lines.size(); i++) {
				String s = lines.get(i);
				int lw = font.method_1727(s);
				// Wrapped lines after the first get ".1", ".2" and so on, so each line has its own
				// id.
				out.add(new Rect((error != null ? "frame.error" : "frame.stage") + (i == 0 ? "" : "." + i), "frame",
						cx - lw / 2, f[6] + i * 10, lw, 9, s, "vanilla", 8));
			}
			if (error != null) addErrorButtons(out, "frame");
			return out;
		}
		if (!VssLayout.usable()) {
			int pw = VssDraw.plateWidth(font, TOO_SMALL);
			int ph = VssDraw.plateHeight();
			out.add(new Rect("tooSmall", null, (w - pw) / 2, (h - ph) / 2, pw, ph, TOO_SMALL, "vanilla", 8));
			return out;
		}
		TransitionLayout l = placeFull(font, w, h);
		int cx = l.cx();
		out.add(new Rect("thumb", null, l.thumbX(), l.thumbY(), l.thumbW(), l.thumbH(), null, null, 0));
		if (error != null) out.add(new Rect("thumb.cross", "thumb", cx - CROSS / 2, l.thumbY() + (l.thumbH() - CROSS) / 2, CROSS, CROSS, null, null, 0));
		if (title != null) {
			class_2561 t = colusTitle();
			int tw = Math.round(DaldelinTokens.width(font, t, DaldelinTokens.colusScale(COLUS_U)));
			out.add(new Rect("title", null, cx - tw / 2, l.titleY(), tw, 9, title, colusFont(), colusSize()));
		}
		if (dateLine != null) {
			int dw = font.method_1727(dateLine);
			out.add(new Rect("date", null, cx - dw / 2, l.dateY(), dw, 9, dateLine, "vanilla", 8));
		}
		if (error == null) {
			out.add(new Rect("bar", null, l.barX(), l.barY(), TransitionLayout.BAR_W, TransitionLayout.BAR_H, null, null, 0));
			// An empty stage draws nothing visible, so no rect is reported for it.
			if (!stage.isEmpty()) {
				int sw = font.method_1727(stage);
				out.add(new Rect("stage", null, cx - sw / 2, l.stageY(), sw, 9, stage, "vanilla", 8));
			}
			// The cancel rect has a fixed height of 10 U, the link's text line, rather than a
			// height measured from the button.
			if (cancelable) out.add(new Rect("cancel", null, cancelButton.x(), cancelButton.y(), cancelButton.width(), 10, "ОТМЕНА", colusFont(), colusSize()));
		} else {
			int ew = font.method_1727(error);
			out.add(new Rect("error", null, cx - ew / 2, l.stageY(), ew, 9, error, "vanilla", 8));
			addErrorButtons(out, null);
		}
		return out;
	}

	private void addErrorButtons(List<Rect> out, String parent) {
		String p = parent == null ? "" : parent + ".";
		if (missing) {
			out.add(new Rect(p + "forget", parent, forgetButton.x(), forgetButton.y(), forgetButton.width(), 10, "Убрать из галереи", "vanilla", 8));
		} else {
			out.add(new Rect(p + "retry", parent, retryButton.x(), retryButton.y(), retryButton.width(), retryButton.height(),
					"Повторить", MenuProbe.loaded() ? "fenris" : "vanilla",
					MenuProbe.loaded() ? 11 : Math.round(8 * DaldelinTokens.serifScale(11f))));
		}
		out.add(new Rect(p + "gallery", parent, galleryButton.x(), galleryButton.y(), galleryButton.width(), 10, "В галерею", "vanilla", 8));
	}

	/**
	 * These two must stay in step with how DaldelinTokens draws colus text, or the probe reports a
	 * face that does not match the screen.
	 */
	private static String colusFont() { return MenuProbe.loaded() ? "colus" : "vanilla"; }
	private static int colusSize() { return MenuProbe.loaded() ? 9 : 8; }

}
