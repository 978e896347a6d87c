/*
 * Snapshots OpenGL state around a helper's own drawing or pixel transfer, and builds shader
 * programs from classpath sources. save records bindings and settings into a Saved object and also
 * resets some pixel-store values; restore writes them back later. The full and unpack flags given
 * to save decide which groups are captured. restore reads the same flags, so one Saved must go
 * back to restore on the same context. buildProgram loads both sources, compiles the vertex shader
 * and then the fragment shader, and links them. It returns 0 after logging any failure.
 */
package ignis.votivess.quick;

import ignis.votivess.DaldelinSS;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

import org.lwjgl.PointerBuffer;
import org.lwjgl.system.MemoryStack;

import static org.lwjgl.opengl.GL11C.*;
import static org.lwjgl.opengl.GL13C.*;
import static org.lwjgl.opengl.GL15C.*;
import static org.lwjgl.opengl.GL20C.*;
import static org.lwjgl.opengl.GL21C.*;
import static org.lwjgl.opengl.GL30C.*;
import static org.lwjgl.system.APIUtil.apiArrayFree;
import static org.lwjgl.system.MemoryStack.stackPush;
import static org.lwjgl.system.MemoryUtil.memUTF8;

/** GL-помощники с сохранением/восстановлением состояния. */
public final class QuickGl {
private QuickGl() {}

/** Снимок GL-состояния для {@link #restore}. Поля — пакет (читает {@link QuickGl#restore}). */
public static final class Saved {
	/**
	 * Pack state, scissor and both framebuffer bindings are always captured; the other groups are
	 * filled only when their flag is set and otherwise stay at their Java defaults.
	 */
	int drawFb, readFb;
	/**
	 * Viewport as x, y, width, height.
	 */
	final int[] viewport = new int[4];
	boolean scissor, depthTest, blend, cull, stencil, depthMask;
	/**
	 * RGBA write mask, one entry per channel.
	 */
	final boolean[] colorMask = new boolean[4];
	int program, vao, arrayBuffer, activeTexture, texture0;
	int packBuffer, packAlignment, packSkipRows, packSkipPixels, packRowLength;
	int unpackBuffer, unpackAlignment, unpackSkipRows, unpackSkipPixels, unpackRowLength;
	/**
	 * Tell restore which optional groups hold real values.
	 */
	boolean full, unpack;
}

/**
 * Leaves unpack pixel-store state and the unpack buffer untouched.
 */
public static Saved save(boolean full) {
	return save(full, false);
}

public static Saved save(boolean full, boolean unpack) {
	Saved s = new Saved();
	s.full = full;
	s.unpack = unpack;
	s.drawFb = glGetInteger(GL_DRAW_FRAMEBUFFER_BINDING);
	s.readFb = glGetInteger(GL_READ_FRAMEBUFFER_BINDING);
	s.scissor = glIsEnabled(GL_SCISSOR_TEST);
	s.packBuffer = glGetInteger(GL_PIXEL_PACK_BUFFER_BINDING);
	s.packAlignment = glGetInteger(GL_PACK_ALIGNMENT);
	s.packRowLength = glGetInteger(GL_PACK_ROW_LENGTH);
	s.packSkipRows = glGetInteger(GL_PACK_SKIP_ROWS);
	s.packSkipPixels = glGetInteger(GL_PACK_SKIP_PIXELS);
	// Row length and both skips are zeroed after capture so the caller's pixel reads start from
	// tightly packed rows; pack alignment and the pack buffer binding are kept as they were.
	glPixelStorei(GL_PACK_ROW_LENGTH, 0);
	glPixelStorei(GL_PACK_SKIP_ROWS, 0);
	glPixelStorei(GL_PACK_SKIP_PIXELS, 0);
	if (full) {
		glGetIntegerv(GL_VIEWPORT, s.viewport);
		s.depthTest = glIsEnabled(GL_DEPTH_TEST);
		s.blend = glIsEnabled(GL_BLEND);
		s.cull = glIsEnabled(GL_CULL_FACE);
		s.stencil = glIsEnabled(GL_STENCIL_TEST);
		s.depthMask = glGetBoolean(GL_DEPTH_WRITEMASK);
		try (MemoryStack stack = stackPush()) {
			// GL_COLOR_WRITEMASK returns four one-byte GLboolean values, and any non-zero byte
			// counts as true.
			ByteBuffer m = stack.malloc(4);
			glGetBooleanv(GL_COLOR_WRITEMASK, m);
			for (int i = 0; i < 4; i++) {
				s.colorMask[i] = m.get(i) != 0;
			}
		}
		s.program = glGetInteger(GL_CURRENT_PROGRAM);
		s.vao = glGetInteger(GL_VERTEX_ARRAY_BINDING);
		s.arrayBuffer = glGetInteger(GL_ARRAY_BUFFER_BINDING);
		s.activeTexture = glGetInteger(GL_ACTIVE_TEXTURE);
		// The 2D texture binding query reads the active unit, so unit 0 is selected first; it
		// stays selected until restore resets the active unit.
		glActiveTexture(GL_TEXTURE0);
		s.texture0 = glGetInteger(GL_TEXTURE_BINDING_2D);
	}
	if (unpack) {
		s.unpackBuffer = glGetInteger(GL_PIXEL_UNPACK_BUFFER_BINDING);
		s.unpackAlignment = glGetInteger(GL_UNPACK_ALIGNMENT);
		s.unpackSkipRows = glGetInteger(GL_UNPACK_SKIP_ROWS);
		s.unpackSkipPixels = glGetInteger(GL_UNPACK_SKIP_PIXELS);
		s.unpackRowLength = glGetInteger(GL_UNPACK_ROW_LENGTH);
		// With no unpack buffer bound, upload pointers refer to client memory, and the stores go
		// to GL defaults (alignment 4, everything else 0).
		glBindBuffer(GL_PIXEL_UNPACK_BUFFER, 0);
		glPixelStorei(GL_UNPACK_ALIGNMENT, 4);
		glPixelStorei(GL_UNPACK_SKIP_ROWS, 0);
		glPixelStorei(GL_UNPACK_SKIP_PIXELS, 0);
		glPixelStorei(GL_UNPACK_ROW_LENGTH, 0);
	}
	return s;
}

public static void restore(Saved s) {
	if (s.unpack) {
		glPixelStorei(GL_UNPACK_ROW_LENGTH, s.unpackRowLength);
		glPixelStorei(GL_UNPACK_SKIP_PIXELS, s.unpackSkipPixels);
		glPixelStorei(GL_UNPACK_SKIP_ROWS, s.unpackSkipRows);
		glPixelStorei(GL_UNPACK_ALIGNMENT, s.unpackAlignment);
		glBindBuffer(GL_PIXEL_UNPACK_BUFFER, s.unpackBuffer);
	}
	// Pack state is written back on every call because save always records it.
	glBindBuffer(GL_PIXEL_PACK_BUFFER, s.packBuffer);
	glPixelStorei(GL_PACK_ALIGNMENT, s.packAlignment);
	glPixelStorei(GL_PACK_SKIP_PIXELS, s.packSkipPixels);
	glPixelStorei(GL_PACK_SKIP_ROWS, s.packSkipRows);
	glPixelStorei(GL_PACK_ROW_LENGTH, s.packRowLength);
	if (s.full) {
		// glBindTexture acts on the active unit, so unit 0 is bound first and the saved active
		// unit is restored after it.
		glActiveTexture(GL_TEXTURE0);
		glBindTexture(GL_TEXTURE_2D, s.texture0);
		glActiveTexture(s.activeTexture);
		glBindVertexArray(s.vao);
		glBindBuffer(GL_ARRAY_BUFFER, s.arrayBuffer);
		glUseProgram(s.program);
		glColorMask(s.colorMask[0], s.colorMask[1], s.colorMask[2], s.colorMask[3]);
		glDepthMask(s.depthMask);
		setEnabled(GL_STENCIL_TEST, s.stencil);
		setEnabled(GL_CULL_FACE, s.cull);
		setEnabled(GL_BLEND, s.blend);
		setEnabled(GL_DEPTH_TEST, s.depthTest);
		glViewport(s.viewport[0], s.viewport[1], s.viewport[2], s.viewport[3]);
	}
	setEnabled(GL_SCISSOR_TEST, s.scissor);
	// Framebuffer bindings are restored last, once everything else is back in place.
	glBindFramebuffer(GL_READ_FRAMEBUFFER, s.readFb);
	glBindFramebuffer(GL_DRAW_FRAMEBUFFER, s.drawFb);
}

public static void setEnabled(int cap, boolean on) {
	if (on) {
		glEnable(cap);
	} else {
		glDisable(cap);
	}
}

/** Сборка и линковка программы из пары VSH/FSH, атрибут {@code attrib0} привязывается к location 0. */
public static int buildProgram(String vshPath, String fshPath, String attrib0) {
	String vsh = resource(vshPath);
	String fsh = resource(fshPath);
	if (vsh == null || fsh == null) {
		DaldelinSS.LOG.error("DaldelinSS quick: нет исходника шейдера {} / {}", vshPath, fshPath);
		return 0;
	}
	int vs = compile(GL_VERTEX_SHADER, vshPath, vsh);
	// The fragment shader is only compiled once the vertex shader has compiled; a vertex failure
	// returns 0 with nothing left to delete.
	int fs = vs == 0 ? 0 : compile(GL_FRAGMENT_SHADER, fshPath, fsh);
	if (vs == 0 || fs == 0) {
		if (vs != 0) {
			glDeleteShader(vs);
		}
		return 0;
	}
	int p = glCreateProgram();
	glAttachShader(p, vs);
	glAttachShader(p, fs);
	// Attribute locations only take effect at link time, so this binding has to come before
	// glLinkProgram.
	glBindAttribLocation(p, 0, attrib0);
	glLinkProgram(p);
	// Both shaders are detached and deleted on success and on failure alike, so only the program
	// object (or nothing) outlives the call.
	glDetachShader(p, vs);
	glDetachShader(p, fs);
	glDeleteShader(vs);
	glDeleteShader(fs);
	if (glGetProgrami(p, GL_LINK_STATUS) == 0) {
		DaldelinSS.LOG.error("DaldelinSS quick: программа {} не слинковалась: {}", fshPath, glGetProgramInfoLog(p));
		glDeleteProgram(p);
		// 0 is never a valid program name, so callers can test the result against it.
		return 0;
	}
	return p;
}

private static int compile(int type, String path, String src) {
	int id = glCreateShader(type);
	safeShaderSource(id, src);
	glCompileShader(id);
	if (glGetShaderi(id, GL_COMPILE_STATUS) == 0) {
		DaldelinSS.LOG.error("DaldelinSS quick: шейдер {} не собрался: {}", path, glGetShaderInfoLog(id));
		glDeleteShader(id);
		return 0;
	}
	return id;
}

/** Передаёт исходник одной строкой с завершающим нулём, без массива длин. */
private static void safeShaderSource(int glId, CharSequence source) {
	try (MemoryStack stack = stackPush()) {
		ByteBuffer sourceBuffer = memUTF8(source, true);
		PointerBuffer pointers = stack.mallocPointer(1);
		pointers.put(sourceBuffer);
		// A null length pointer makes GL read the source up to its terminating zero.
		nglShaderSource(glId, 1, pointers.address0(), 0L);
		// Frees the UTF-8 buffer that memUTF8 allocated off-heap, through the single pointer
		// stored in the array.
		apiArrayFree(pointers.address0(), 1);
	}
}

private static String resource(String path) {
	// The path is resolved by the class loader, relative to the classpath root.
	try (InputStream in = QuickGl.class.getClassLoader().getResourceAsStream(path)) {
		if (in == null) {
			return null;
		}
		return new String(in.readAllBytes(), StandardCharsets.UTF_8);
	} catch (IOException e) {
		// A read error is treated like a missing resource, so buildProgram reports it as a missing
		// shader source.
		return null;
	}
}

}
