/*
 * Builds an offscreen framebuffer whose only colour attachment is a new RGBA8 texture of the given
 * size, with clamp-to-edge wrapping and a filter chosen by the caller. create saves GL state and
 * the bound 2D texture, allocates and attaches both objects, and restores that state whatever
 * happens. delete frees the two GL objects and zeroes their ids.
 */
package ignis.votivess.render;

import static org.lwjgl.opengl.GL11C.GL_RGBA;
import static org.lwjgl.opengl.GL11C.GL_RGBA8;
import static org.lwjgl.opengl.GL11C.GL_TEXTURE_2D;
import static org.lwjgl.opengl.GL11C.GL_TEXTURE_MAG_FILTER;
import static org.lwjgl.opengl.GL11C.GL_TEXTURE_MIN_FILTER;
import static org.lwjgl.opengl.GL11C.GL_TEXTURE_WRAP_S;
import static org.lwjgl.opengl.GL11C.GL_TEXTURE_WRAP_T;
import static org.lwjgl.opengl.GL11C.GL_UNSIGNED_BYTE;
import static org.lwjgl.opengl.GL12C.GL_CLAMP_TO_EDGE;
import static org.lwjgl.opengl.GL30C.GL_COLOR_ATTACHMENT0;
import static org.lwjgl.opengl.GL30C.GL_FRAMEBUFFER;
import static org.lwjgl.opengl.GL30C.GL_FRAMEBUFFER_COMPLETE;

import com.mojang.blaze3d.platform.GlStateManager;

import ignis.votivess.quick.QuickGl;

import org.lwjgl.opengl.GL11C;

/** FBO с RGBA8-текстурой в качестве цвета. */
final class RenderFbo {
	final int width;
	final int height;
	/**
	 * GL ids, where 0 means not yet created or already deleted; delete relies on this.
	 */
	int fbo;
	int texture;

	private RenderFbo(int width, int height) {
		this.width = width;
		this.height = height;
	}

	/** @param texFilter фильтр MIN/MAG для текстуры цели. */
	static RenderFbo create(int w, int h, int texFilter) {
		QuickGl.Saved saved = QuickGl.save(false, true);
		int prevTex = GL11C.glGetInteger(GL11C.GL_TEXTURE_BINDING_2D);
		RenderFbo f = new RenderFbo(w, h);
		// Set only once the framebuffer is complete. While it is false, the finally block deletes
		// the partly built texture and framebuffer, so an incomplete FBO throws without leaking
		// objects.
		boolean ok = false;
		try {
			f.texture = GlStateManager._genTexture();
			GlStateManager._bindTexture(f.texture);
			GlStateManager._texParameter(GL_TEXTURE_2D, GL_TEXTURE_MIN_FILTER, texFilter);
			GlStateManager._texParameter(GL_TEXTURE_2D, GL_TEXTURE_MAG_FILTER, texFilter);
			GlStateManager._texParameter(GL_TEXTURE_2D, GL_TEXTURE_WRAP_S, GL_CLAMP_TO_EDGE);
			GlStateManager._texParameter(GL_TEXTURE_2D, GL_TEXTURE_WRAP_T, GL_CLAMP_TO_EDGE);
			// Passing null allocates w×h storage without uploading any pixels.
			GlStateManager._texImage2D(GL_TEXTURE_2D, 0, GL_RGBA8, w, h, 0,
				GL_RGBA, GL_UNSIGNED_BYTE, null);

			f.fbo = GlStateManager.glGenFramebuffers();
			GlStateManager._glBindFramebuffer(GL_FRAMEBUFFER, f.fbo);
			GlStateManager._glFramebufferTexture2D(GL_FRAMEBUFFER, GL_COLOR_ATTACHMENT0,
				GL_TEXTURE_2D, f.texture, 0);
			int status = GlStateManager.glCheckFramebufferStatus(GL_FRAMEBUFFER);
			if (status != GL_FRAMEBUFFER_COMPLETE) {
				throw new IllegalStateException("FBO " + w + "×" + h +
					" не собран: " + "0x" + Integer.toHexString(status));
			}
			ok = true;
			return f;
		} finally {
			GlStateManager._bindTexture(prevTex);
			QuickGl.restore(saved);
			if (!ok) f.delete();
		}
	}

	/**
	 * Each id is checked and then zeroed, so calling delete twice, or on a half-built object,
	 * never deletes anything twice.
	 */
	void delete() {
		if (fbo != 0) {
			GlStateManager._glDeleteFramebuffers(fbo);
			fbo = 0;
		}
		if (texture != 0) {
			GlStateManager._deleteTexture(texture);
			texture = 0;
		}
	}
}
