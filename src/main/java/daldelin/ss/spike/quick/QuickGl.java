/*
 * Saves and restores the GL state that the quick passes change, and builds shader programs from
 * classpath sources. A caller takes a Saved snapshot before binding its own framebuffer, program
 * or buffers, then hands it back to restore, typically in a finally block. The full flag decides
 * whether the viewport, capabilities, masks, program, vertex array, array buffer and the texture
 * unit 0 binding are captured and put back too. buildProgram reads both sources, compiles the
 * vertex shader and then the fragment shader, and links them with attribute 0 bound to a given
 * name. On any failure it logs and returns 0.
 */
package daldelin.ss.spike.quick;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

import org.lwjgl.PointerBuffer;
import org.lwjgl.system.APIUtil;
import org.lwjgl.system.MemoryStack;
import org.lwjgl.system.MemoryUtil;

import static org.lwjgl.opengl.GL30C.*;

/**
 * GL helpers for the quick-pass group: saving and restoring the GL state touched by the passes,
 * and building shader programs from classpath sources.
 */
final class QuickGl {

    private QuickGl() {
    }

    /**
     * Plain holder filled by save; when full is false the fields outside that group keep their
     * defaults and restore skips them.
     */
    static final class Saved {
        int drawFb, readFb;
        boolean scissor;
        final int[] viewport = new int[4];
        boolean depthTest, blend, cull, stencil, depthMask;
        final boolean[] colorMask = new boolean[4];
        int program, vao, arrayBuffer, activeTexture, texture0, packBuffer, packAlignment;
        boolean full;
    }

    /** {@code full}=false backs up only the framebuffer bindings, scissor, pack buffer and pack
     *  alignment. */
    static Saved save(boolean full) {
        Saved s = new Saved();
        s.full = full;
        // Draw and read bindings are saved separately because a pass may bind them to different
        // framebuffers.
        s.drawFb = glGetInteger(GL_DRAW_FRAMEBUFFER_BINDING);
        s.readFb = glGetInteger(GL_READ_FRAMEBUFFER_BINDING);
        s.scissor = glIsEnabled(GL_SCISSOR_TEST);
        s.packBuffer = glGetInteger(GL_PIXEL_PACK_BUFFER_BINDING);
        s.packAlignment = glGetInteger(GL_PACK_ALIGNMENT);
        if (full) {
            glGetIntegerv(GL_VIEWPORT, s.viewport);
            s.depthTest = glIsEnabled(GL_DEPTH_TEST);
            s.blend = glIsEnabled(GL_BLEND);
            s.cull = glIsEnabled(GL_CULL_FACE);
            s.stencil = glIsEnabled(GL_STENCIL_TEST);
            s.depthMask = glGetBoolean(GL_DEPTH_WRITEMASK);
            try (MemoryStack stack = MemoryStack.stackPush()) {
                // GL_COLOR_WRITEMASK yields four GL booleans, one byte each, where nonzero means
                // the channel is writable.
                ByteBuffer cm = stack.malloc(4);
                glGetBooleanv(GL_COLOR_WRITEMASK, cm);
                for (int i = 0; i < 4; i++) {
                    s.colorMask[i] = cm.get(i) != 0;
                }
            }
            s.program = glGetInteger(GL_CURRENT_PROGRAM);
            s.vao = glGetInteger(GL_VERTEX_ARRAY_BINDING);
            s.arrayBuffer = glGetInteger(GL_ARRAY_BUFFER_BINDING);
            s.activeTexture = glGetInteger(GL_ACTIVE_TEXTURE);
            // Unit 0 is made active so that the 2D binding read next belongs to unit 0. The
            // caller's active unit was saved just before and is put back by restore, so a save
            // without a matching restore leaves unit 0 active.
            glActiveTexture(GL_TEXTURE0);
            s.texture0 = glGetInteger(GL_TEXTURE_BINDING_2D);
        }
        return s;
    }

    /** Specific binds/enables first, the framebuffer binds last. */
    static void restore(Saved s) {
        glBindBuffer(GL_PIXEL_PACK_BUFFER, s.packBuffer);
        glPixelStorei(GL_PACK_ALIGNMENT, s.packAlignment);
        if (s.full) {
            // Unit 0 is selected before rebinding so the saved texture returns to unit 0, and only
            // then is the caller's active unit restored. Swapping these steps would rebind the
            // texture on the wrong unit.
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
        glBindFramebuffer(GL_READ_FRAMEBUFFER, s.readFb);
        glBindFramebuffer(GL_DRAW_FRAMEBUFFER, s.drawFb);
    }

    static void setEnabled(int cap, boolean on) {
        if (on) {
            glEnable(cap);
        } else {
            glDisable(cap);
        }
    }

    /** Shader pair from classpath → program; 0 and an error log on any miss (resource/compile/link).
     *  Temporary shaders are always deleted (including on compile errors). */
    static int buildProgram(String vshPath, String fshPath, String attrib0) {
        String vsh = resource(vshPath);
        String fsh = resource(fshPath);
        if (vsh == null || fsh == null) {
            QuickSpike.LOG.error("DaldelinSS quick: нет исходника шейдера {} / {}", vshPath, fshPath);
            return 0;
        }
        int vs = compile(GL_VERTEX_SHADER, vshPath, vsh);
        // The fragment shader is compiled only when the vertex shader succeeded. compile deletes
        // its own failed shader, so only a surviving vs needs deleting here.
        int fs = vs == 0 ? 0 : compile(GL_FRAGMENT_SHADER, fshPath, fsh);
        if (vs == 0 || fs == 0) {
            if (vs != 0) {
                glDeleteShader(vs);
            }
            return 0;
        }
        int program = glCreateProgram();
        glAttachShader(program, vs);
        glAttachShader(program, fs);
        // Attribute locations bound this way take effect only at link time, so this call must come
        // before glLinkProgram. Index 0 matches the vertex attribute the depth pass enables.
        glBindAttribLocation(program, 0, attrib0);
        glLinkProgram(program);
        // Shaders are detached and deleted right after linking, whether or not it succeeded, since
        // a linked program no longer needs them.
        glDetachShader(program, vs);
        glDetachShader(program, fs);
        glDeleteShader(vs);
        glDeleteShader(fs);
        if (glGetProgrami(program, GL_LINK_STATUS) == 0) {
            // The info log is read before the program is deleted.
            QuickSpike.LOG.error("DaldelinSS quick: программа {} не слинковалась: {}",
                fshPath, glGetProgramInfoLog(program));
            glDeleteProgram(program);
            return 0;
        }
        return program;
    }

    private static int compile(int type, String path, String source) {
        int shader = glCreateShader(type);
        safeShaderSource(shader, source);
        glCompileShader(shader);
        if (glGetShaderi(shader, GL_COMPILE_STATUS) == 0) {
            QuickSpike.LOG.error("DaldelinSS quick: шейдер {} не собрался: {}", path, glGetShaderInfoLog(shader));
            glDeleteShader(shader);
            return 0;
        }
        return shader;
    }

    /** Uploads the shader source through the native entry point with a one-element pointer array
     *  (null-terminated UTF-8, no length array). */
    private static void safeShaderSource(int glId, CharSequence source) {
        try (MemoryStack stack = MemoryStack.stackPush()) {
            // Passing true appends a null terminator, and the buffer is allocated off-heap outside
            // the stack. That terminator is why the length pointer can be 0L.
            ByteBuffer sourceBuffer = MemoryUtil.memUTF8(source, true);
            PointerBuffer pointers = stack.mallocPointer(1);
            pointers.put(sourceBuffer);
            nglShaderSource(glId, 1, pointers.address0(), 0L);
            // apiArrayFree frees each address stored in the array, here the single UTF-8 buffer;
            // the pointer array itself lives on the stack and is popped with it.
            APIUtil.apiArrayFree(pointers.address0(), 1); // frees the UTF-8 source buffer
        }
    }

    /** Raw classpath read: missing resource or read error → null, the caller logs the error. */
    private static String resource(String path) {
        try (InputStream in = QuickGl.class.getClassLoader().getResourceAsStream(path)) {
            // A missing resource returns null without throwing; otherwise the whole stream is
            // decoded as UTF-8.
            return in == null ? null : new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            return null;
        }
    }
}
