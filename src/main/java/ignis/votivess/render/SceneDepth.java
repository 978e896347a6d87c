/*
 * Keeps a single-channel float copy of the main target's depth texture for depth-based effects.
 * request stamps the current frame and sizes the target to the window. The AFTER_TRANSLUCENT
 * callback registered by init then draws the depth into that target with a small shader, at most
 * once per frame and only for the outermost non-shadow pass. Any failure sets broken, which stops
 * all copying until release clears it.
 */
package ignis.votivess.render;

import com.mojang.blaze3d.platform.GlStateManager;

import ignis.votivess.DaldelinSS;
import ignis.votivess.quick.QuickGl;
import ignis.votivess.workshop.Workshop;

import java.nio.FloatBuffer;
import java.util.Locale;

import net.fabricmc.fabric.api.client.rendering.v1.WorldRenderContext;
import net.fabricmc.fabric.api.client.rendering.v1.WorldRenderEvents;
import net.minecraft.class_276;
import net.minecraft.class_310;

import org.joml.Matrix4f;
import org.lwjgl.opengl.GL11C;
import org.lwjgl.opengl.GL12C;
import org.lwjgl.opengl.GL14C;
import org.lwjgl.opengl.GL15C;
import org.lwjgl.opengl.GL20C;
import org.lwjgl.opengl.GL21C;
import org.lwjgl.opengl.GL30C;
import org.lwjgl.system.MemoryStack;

/**
 * Копия глубины главной цели в R32F-текстуру отдельным проходом после {@code AFTER_TRANSLUCENT}.
 * Копия делается только в кадре запроса ({@link #request}) или следующем.
 */
public final class SceneDepth {
	private static final String VSH = "assets/votivess/render/shaders/scene_depth.vsh";
	private static final String FSH = "assets/votivess/render/shaders/scene_depth.fsh";

	/**
	 * Shader program, its sampler location, and the vertex array and buffer for the full-screen
	 * triangle are all created lazily by ensure. After one failed build, programFailed stops
	 * further attempts.
	 */
	private static int program;
	private static boolean programFailed;
	private static int uDepth = -1;
	private static int vao;
	private static int vbo;

	/**
	 * The copy target is an R32F texture attached to fbo; texW and texH hold its size and are 0
	 * when there is no target.
	 */
	private static int tex;
	private static int fbo;
	private static int texW;
	private static int texH;

	private static boolean copied;
	private static boolean broken;
	/** z-near / z-far, восстановленные из матрицы проекции при последней копии. */
	private static float near;
	private static float far;
	/**
	 * Halved so that differences such as frames() - reqFrame stay within long range. It also makes
	 * the first reqFrame < f - 1 check skip copying until a request arrives.
	 */
	private static long reqFrame = Long.MIN_VALUE / 2;
	private static long copiedAt = Long.MIN_VALUE / 2;
	private static int recreations;
	private static long copies;
	private static long skippedNested;
	private static String lastError;

	private SceneDepth() {
	}

	static void init() {
		WorldRenderEvents.AFTER_TRANSLUCENT.register(SceneDepth::onAfterTranslucent);
	}

	/** Отмечает запрос на текущий кадр и готовит цель под размер окна. */
	public static void request() {
		reqFrame = FrameCopy.frames();
		if (broken) return;
		class_276 main = class_310.method_1551().method_1522();
		try {
			ensure(main.field_1482, main.field_1481);
		} catch (Throwable t) {
			fail("пересоздание", t);
		}
	}

	/** Текстура копии глубины или 0, пока копии нет. */
	public static int texture() {
		return copied ? tex : 0;
	}

	public static int width() {
		return copied ? texW : 0;
	}

	public static int height() {
		return copied ? texH : 0;
	}

	public static float near() {
		return near;
	}

	public static float far() {
		return far;
	}

	/** Сколько раз создавалась цель. */
	public static int recreations() {
		return recreations;
	}

	/** Копия сделана в прошлом кадре. */
	static boolean fresh() {
		// Example: a copy made at frame 41 is fresh only while frames() returns 42.
		return copied && copiedAt == FrameCopy.frames() - 1L;
	}

	/** Объём цели в байтах: 4 байта на пиксель. */
	static long bytes(int w, int h) {
		return 4L * w * h;
	}

	/** Освобождает GL-объекты и сбрасывает состояние; счётчики остаются. */
	public static void release() {
		// Clearing broken and programFailed lets the next request rebuild everything from scratch.
		deleteTarget();
		if (vbo != 0) GL15C.glDeleteBuffers(vbo);
		if (vao != 0) GL30C.glDeleteVertexArrays(vao);
		if (program != 0) GL20C.glDeleteProgram(program);
		program = 0;
		vao = 0;
		vbo = 0;
		uDepth = -1;
		programFailed = false;
		broken = false;
		lastError = null;
		copiedAt = Long.MIN_VALUE / 2;
		reqFrame = Long.MIN_VALUE / 2;
	}

	/** Удаляет цель размера w×h, если он не совпадает с размером окна. */
	static void dropAfterCapture(int w, int h) {
		// Example: with a 1920×1080 window, a 3840×2160 target is deleted here after capture,
		// while a 1920×1080 target is kept for reuse.
		class_276 main = class_310.method_1551().method_1522();
		boolean windowSize = main.field_1482 == w && main.field_1481 == h;
		if (tex != 0 && texW == w && texH == h && !windowSize) {
			deleteTarget();
		}
	}

	/** Строка состояния для диагностики. */
	static String describe(float center) {
		StringBuilder sb = new StringBuilder("SceneDepth ");
		sb.append(tex == 0 ? "нет" : texW + "×" + texH + " R32F").append(copied ? "" : " (без глубины)");
		sb.append(String.format(Locale.ROOT, " · near %.3f far %.1f", near, far));
		sb.append(" · запрос ").append(FrameCopy.frames() - reqFrame).append(" кадров назад");
		sb.append(" · копия ").append(copied ? FrameCopy.frames() - copiedAt + " кадров назад" : "—");
		sb.append(" · копий ").append(copies).append(" · созданий цели ").append(recreations);
		sb.append(" · вложенных проходов пропущено ").append(skippedNested);
		if (!Float.isNaN(center)) {
			sb.append(String.format(Locale.ROOT, " · центр %.6f", center));
		}
		if (broken) sb.append(" · ВЫКЛЮЧЕНА");
		if (lastError != null) sb.append(" · сбой ").append(lastError);
		return sb.toString();
	}

	/** Значение в центре копии (синхронное чтение) или NaN, пока копии нет. */
	static float readCenter() {
		if (!copied || fbo == 0) return Float.NaN;
		QuickGl.Saved saved = QuickGl.save(false);
		try (MemoryStack stack = MemoryStack.stackPush()) {
			FloatBuffer v = stack.mallocFloat(1);
			// Unbinding the pixel pack buffer makes glReadPixels write into the client buffer v,
			// so the call waits until the value is available.
			GL15C.glBindBuffer(GL21C.GL_PIXEL_PACK_BUFFER, 0);
			GL11C.glPixelStorei(GL11C.GL_PACK_ALIGNMENT, 4);
			GL30C.glBindFramebuffer(GL30C.GL_READ_FRAMEBUFFER, fbo);
			GL11C.glReadPixels(texW / 2, texH / 2, 1, 1, GL11C.GL_RED, GL11C.GL_FLOAT, v);
			return v.get(0);
		} finally {
			QuickGl.restore(saved);
		}
	}

	private static void onAfterTranslucent(WorldRenderContext ctx) {
		if (!Workshop.active() || broken) return;
		// вложенные проходы и тени Iris не копируем
		if (PassDepthGuard.depth() != 0 || PassDepthGuard.shadowPass()) {
			skippedNested++;
			return;
		}
		long f = FrameCopy.frames();
		// Copies only when a request came in this frame or the previous one, and never twice in
		// one frame. With reqFrame 10, frames 10 and 11 copy and frame 12 skips.
		if (reqFrame < f - 1L || copiedAt == f) return;
		class_276 main = class_310.method_1551().method_1522();
		int w = main.field_1482;
		int h = main.field_1481;
		// The target is sized only in request, so after a window resize nothing is copied until a
		// later request rebuilds it at the new size.
		if (program == 0 || fbo == 0 || texW != w || texH != h) return;
		int depthTex = main.method_30278();
		if (depthTex == 0) return;

		try {
			copy(depthTex, w, h);
			// near/far из элементов m22 и m32 перспективной матрицы
			Matrix4f p = ctx.projectionMatrix();
			// For a standard OpenGL perspective matrix, m22 = -(f+n)/(f-n) and m32 = -2fn/(f-n),
			// so these ratios give back n and f. With n 1 and f 3, m22 is -2 and m32 is -3,
			// yielding near -3/-3 = 1 and far -3/-1 = 3.
			near = p.m32() / (p.m22() - 1.0f);
			far = p.m32() / (p.m22() + 1.0f);
			// These are set only after copy returns. A throwing copy goes to fail instead, which
			// deletes the target and so clears copied.
			copied = true;
			copiedAt = f;
			copies++;
		} catch (Throwable t) {
			fail("копия", t);
		}
	}

	private static void copy(int depthTex, int w, int h) {
		QuickGl.Saved saved = QuickGl.save(true);
		// A value of -1 marks that the compare mode was already NONE and needs no restoring.
		int prevCompare = -1;
		try {
			GL30C.glBindFramebuffer(GL30C.GL_DRAW_FRAMEBUFFER, fbo);
			GL11C.glViewport(0, 0, w, h);
			GL11C.glDisable(GL11C.GL_SCISSOR_TEST);
			GL11C.glDisable(GL11C.GL_DEPTH_TEST);
			GL11C.glDisable(GL11C.GL_BLEND);
			GL11C.glDisable(GL11C.GL_CULL_FACE);
			GL11C.glDisable(GL11C.GL_STENCIL_TEST);
			GL11C.glDepthMask(false);
			GL11C.glColorMask(true, true, true, true);
			GL20C.glUseProgram(program);
			GL30C.glBindVertexArray(vao);
			GL11C.glBindTexture(GL11C.GL_TEXTURE_2D, depthTex);
			// режим сравнения выключается на время копии и потом возвращается
			int compare = GL11C.glGetTexParameteri(GL11C.GL_TEXTURE_2D, GL14C.GL_TEXTURE_COMPARE_MODE);
			// When a compare mode is set, sampling a depth texture yields comparison results
			// instead of raw depth. The mode is therefore switched to NONE, but only if it was
			// something else.
			if (compare != GL11C.GL_NONE) {
				prevCompare = compare;
				GL11C.glTexParameteri(GL11C.GL_TEXTURE_2D, GL14C.GL_TEXTURE_COMPARE_MODE, GL11C.GL_NONE);
			}
			GL20C.glUniform1i(uDepth, 0);
			// полноэкранный треугольник
			GL11C.glDrawArrays(GL11C.GL_TRIANGLES, 0, 3);
		} finally {
			if (prevCompare != -1) {
				GL11C.glTexParameteri(GL11C.GL_TEXTURE_2D, GL14C.GL_TEXTURE_COMPARE_MODE, prevCompare);
			}
			QuickGl.restore(saved);
		}
	}

	private static void ensure(int w, int h) {
		// Non-positive sizes, or a program that already failed to build, return without doing
		// anything. The next check skips the work when everything already exists at the right
		// size.
		if (programFailed || w <= 0 || h <= 0) return;
		if (program != 0 && vao != 0 && fbo != 0 && texW == w && texH == h) return;
		QuickGl.Saved saved = QuickGl.save(true, true);
		try {
			if (program == 0) {
				program = QuickGl.buildProgram(VSH, FSH, "in_pos");
				// A result of 0 counts as a failed build and sets programFailed, so later calls
				// stop retrying until release resets it.
				if (program == 0) {
					programFailed = true;
					lastError = "программа не собралась (лог)";
					return;
				}
				uDepth = GL20C.glGetUniformLocation(program, "u_depth");
			}
			if (vao == 0) {
				vao = GL30C.glGenVertexArrays();
				GL30C.glBindVertexArray(vao);
				vbo = GL15C.glGenBuffers();
				GL15C.glBindBuffer(GL15C.GL_ARRAY_BUFFER, vbo);
				try (MemoryStack stack = MemoryStack.stackPush()) {
					// The vertices (-1,-1), (3,-1) and (-1,3) form one triangle that covers the
					// whole [-1,1] clip square, so a single 3-vertex draw fills the target.
					FloatBuffer tri = stack.floats(-1f, -1f, 3f, -1f, -1f, 3f);
					GL15C.glBufferData(GL15C.GL_ARRAY_BUFFER, tri, GL15C.GL_STATIC_DRAW);
				}
				GL20C.glVertexAttribPointer(0, 2, GL11C.GL_FLOAT, false, 0, 0L);
				GL20C.glEnableVertexAttribArray(0);
			}
			if (fbo == 0 || texW != w || texH != h) {
				// The old target is deleted first, which also resets copied, so a resized target
				// never reports an earlier copy.
				deleteTarget();
				tex = GL11C.glGenTextures();
				GL11C.glBindTexture(GL11C.GL_TEXTURE_2D, tex);
				GL11C.glTexParameteri(GL11C.GL_TEXTURE_2D, GL11C.GL_TEXTURE_MIN_FILTER, GL11C.GL_NEAREST);
				GL11C.glTexParameteri(GL11C.GL_TEXTURE_2D, GL11C.GL_TEXTURE_MAG_FILTER, GL11C.GL_NEAREST);
				GL11C.glTexParameteri(GL11C.GL_TEXTURE_2D, GL11C.GL_TEXTURE_WRAP_S, GL12C.GL_CLAMP_TO_EDGE);
				GL11C.glTexParameteri(GL11C.GL_TEXTURE_2D, GL11C.GL_TEXTURE_WRAP_T, GL12C.GL_CLAMP_TO_EDGE);
				GL11C.glTexImage2D(GL11C.GL_TEXTURE_2D, 0, GL30C.GL_R32F, w, h, 0,
					GL11C.GL_RED, GL11C.GL_FLOAT, (FloatBuffer) null);

				fbo = GL30C.glGenFramebuffers();
				GL30C.glBindFramebuffer(GL30C.GL_FRAMEBUFFER, fbo);
				GL30C.glFramebufferTexture2D(GL30C.GL_FRAMEBUFFER, GL30C.GL_COLOR_ATTACHMENT0,
					GL11C.GL_TEXTURE_2D, tex, 0);
				int status = GL30C.glCheckFramebufferStatus(GL30C.GL_FRAMEBUFFER);
				// Size and recreations are recorded before the status check, so an incomplete
				// framebuffer still counts. The exception reaches request, whose fail call deletes
				// the target.
				texW = w;
				texH = h;
				recreations++;
				DaldelinSS.LOG.info("DaldelinSS shot: SceneDepth R32F {}×{}", w, h);
				if (status != GL30C.GL_FRAMEBUFFER_COMPLETE) {
					throw new IllegalStateException("R32F " + w + "×" + h +
						" не собран: " + "0x" + Integer.toHexString(status));
				}
			}
		} finally {
			QuickGl.restore(saved);
		}
	}

	private static void deleteTarget() {
		if (fbo != 0) GL30C.glDeleteFramebuffers(fbo);
		if (tex != 0) GlStateManager._deleteTexture(tex);
		tex = 0;
		fbo = 0;
		texW = texH = 0;
		copied = false;
	}

	/**
	 * Only the first failure is logged and kept in lastError. Errors during cleanup are swallowed
	 * so that fail itself never throws.
	 */
	private static void fail(String what, Throwable t) {
		if (broken) return;
		broken = true;
		lastError = what + ": " + t;
		DaldelinSS.LOG.error("DaldelinSS shot: {} SceneDepth упала(о) — эффекты по глубине без неё до конца сеанса", what, t);
		try {
			deleteTarget();
		} catch (Throwable ignored) {
		}
	}
}
